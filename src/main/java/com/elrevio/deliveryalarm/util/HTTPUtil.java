/*
 * Sends HTTP requests from static helpers: three POST methods send form-encoded text or raw bytes
 * and return the reply as a string or byte array, one method downloads a body into a file, and one
 * helper maps a URL to a path under the app's files directory. The POST methods share one setup:
 * for https URLs they first install a process-wide default TLS socket factory, then turn off
 * caching and convert the timeouts from seconds to milliseconds. The network methods catch every
 * exception, print it and report failure as null or false instead of throwing. RequestDoc and
 * RequestData record the last HTTP status in a shared static field.
 */
package com.elrevio.deliveryalarm.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HTTPUtil {

    /**
     * Holds the status of the most recent RequestDoc or RequestData reply and starts as 200. It is
     * written before the 200 check, so a caller that got null can read the status that caused it;
     * RequestBinaryPut and RequestFile leave it unchanged.
     */
    public static int g_LastResponseCode = HttpURLConnection.HTTP_OK;

    /**
     * Posts sReqXML as the form field reqxml and returns the reply body as UTF-8 text. Returns
     * null on any non-200 status or any exception. Timeouts are given in seconds, and 0 means no
     * limit.
     */
    public static String RequestDoc(String sServerURL, String sReqXML, int nConnectTimeout, int nReadTimeout) {
        String sResXML = null;

        URL url = null;
        HttpURLConnection http = null;
        int nResCode = 0;
        try {
            url = new URL(sServerURL);
            if (url.getProtocol().toLowerCase().equals("https")) {
                initSslContext();
                http = (HttpsURLConnection) url.openConnection();
            } else {
                http = (HttpURLConnection) url.openConnection();
            }

            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setUseCaches(false);
            http.setDefaultUseCaches(false);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Converts seconds to milliseconds, so 15 becomes 15000. Inputs must stay at or below
            // 2147483 for the product to fit in an int.
            http.setConnectTimeout(nConnectTimeout * 1000);
            http.setReadTimeout(nReadTimeout * 1000);

            OutputStreamWriter osWriter = new OutputStreamWriter(http.getOutputStream(), Charset.forName("utf-8"));
            // URL-encoding keeps '&', '=' and spaces in the XML from breaking the form body, so
            // "<a b>" is sent as reqxml=%3Ca+b%3E.
            String sWriteData = "reqxml=" + URLEncoder.encode(sReqXML, "UTF-8");
            osWriter.write(sWriteData);
            osWriter.flush();
            // Closing the writer finishes the request body, which must be complete before
            // getResponseCode reads the reply.
            osWriter.close();

            // 실제 POST 요청을 보내는 부분.
            nResCode = http.getResponseCode();
            g_LastResponseCode = nResCode;
            if (HttpURLConnection.HTTP_OK != nResCode) {
                return null;
            }

            InputStreamReader isReader = new InputStreamReader(http.getInputStream(), Charset.forName("utf-8"));
            BufferedReader buffReader = new BufferedReader(isReader);
            StringBuffer sBuffer = new StringBuffer();
            String sReadLine;
            // readLine strips line terminators, so a multi-line body comes back joined with no
            // breaks; "a\nb" becomes "ab".
            while ((sReadLine = buffReader.readLine()) != null) {
                sBuffer.append(sReadLine);
            }
            
            sResXML = sBuffer.toString();
            buffReader.close();
            isReader.close();
            http.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            sResXML = null;
        }
        return sResXML;
    }

    /**
     * Same request as RequestDoc, but returns the raw body bytes in an array sized by
     * Content-Length, or read to the end of the body when there is none. A body that ends before
     * its Content-Length gives null.
     */
    public static byte[] RequestData(String sServerURL, String sReqXML, int nConnectTimeout, int nReadTimeout) {
        URL url;
        HttpURLConnection http;
        byte[] btData = null;
        int nResCode = 0;
        try {
            url = new URL(sServerURL);
            if (url.getProtocol().toLowerCase().equals("https")) {
                initSslContext();
                http = (HttpsURLConnection) url.openConnection();
            } else {
                http = (HttpURLConnection) url.openConnection();
            }

            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setUseCaches(false);
            http.setDefaultUseCaches(false);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setConnectTimeout(nConnectTimeout * 1000);
            http.setReadTimeout(nReadTimeout * 1000);

            OutputStreamWriter osWriter = new OutputStreamWriter(http.getOutputStream(), Charset.forName("utf-8"));
            String sWriteData = "reqxml=" + URLEncoder.encode(sReqXML, "UTF-8");
            osWriter.write(sWriteData);
            osWriter.flush();
            osWriter.close();

            // 실제 POST 요청을 보내는 부분.
            nResCode = http.getResponseCode();
            g_LastResponseCode = nResCode;
            if (HttpURLConnection.HTTP_OK != nResCode) {
                return null;
            }

            // getContentLength returns -1 when the reply has no Content-Length header.
            int nSize = http.getContentLength();

            int nRead = 0;
            int nOffset = 0;

            InputStream iStream = http.getInputStream();
            // A chunked reply has no Content-Length (-1): the body is read to its end to learn it.
            if (nSize < 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] btBuffer = new byte[4096];
                while (-1 != (nRead = iStream.read(btBuffer))) {
                    baos.write(btBuffer, 0, nRead);
                }
                iStream.close();
                // Replaying the collected bytes through a ByteArrayInputStream lets the single
                // fill loop below serve both the sized and the unsized case.
                iStream = new ByteArrayInputStream(baos.toByteArray());
                nSize = baos.size();
            }

            // allocate buffer
            btData = new byte[nSize];

            // A single read may return fewer bytes than asked, so this loops. A 10000-byte body
            // arriving as 4096, 4096 and 1808 bytes takes three passes, with nOffset going 4096,
            // 8192, then 10000. With nSize 0 the first read asks for zero bytes and returns 0, so
            // an empty array is returned.
            while (true) {
                nRead = iStream.read(btData, nOffset, nSize - nOffset);
                if (-1 == nRead) {
                    break;
                }
                nOffset += nRead;
                if (nOffset >= nSize) {
                    break;
                }
            }
            // The connection ended before the declared length arrived.
            if (nOffset < nSize) {
                btData = null;
            }
            iStream.close();
            http.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            btData = null;
        }
        return btData;
    }

    /**
     * Posts imageData unencoded and carries the module, method, request name, key and byte count
     * in BP_* headers. Returns the text reply, or null on a non-200 status or any exception,
     * including a null imageData.
     */
    public static String RequestBinaryPut(String sServerURL, String sModule, String sMethod, String sRequestName, String sKey, byte[] imageData, int nConnectTimeout, int nReadTimeout) {
        String sRet = "";
        String sReadLine = "";
        URL url;
        HttpURLConnection http;
        int nResCode = 0;
        try {
            url = new URL(sServerURL);
            if (url.getProtocol().toLowerCase().equals("https")) {
                initSslContext();
                http = (HttpsURLConnection) url.openConnection();
            } else {
                http = (HttpURLConnection) url.openConnection();
            }

            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setUseCaches(false);
            http.setDefaultUseCaches(false);
            http.setRequestProperty("Content-Type", "image");
            http.setRequestProperty("BP_Module", sModule);
            http.setRequestProperty("BP_Method", sMethod);
            String sLength = String.valueOf(imageData.length);
            http.setRequestProperty("BP_Length", sLength);
            http.setRequestProperty("BP_RequestName", sRequestName);
            http.setRequestProperty("BP_Key", sKey);
            http.setConnectTimeout(nConnectTimeout * 1000);
            http.setReadTimeout(nReadTimeout * 1000);

            DataOutputStream dataStream = new DataOutputStream(http.getOutputStream());
            dataStream.write(imageData, 0, imageData.length);
            dataStream.flush();
            dataStream.close();

            // 실제 POST 요청을 보내는 부분.
            nResCode = http.getResponseCode();
            // Unlike RequestDoc and RequestData, this method does not store the status in
            // g_LastResponseCode.
            if (HttpURLConnection.HTTP_OK != nResCode) {
                return null;
            }

            InputStreamReader isReader = new InputStreamReader(http.getInputStream(), Charset.forName("utf-8"));
            BufferedReader buffReader = new BufferedReader(isReader);
            StringBuffer sBuffer = new StringBuffer();
            while ((sReadLine = buffReader.readLine()) != null) {
                sBuffer.append(sReadLine);
            }

            sRet = sBuffer.toString();
            buffReader.close();
            isReader.close();
            http.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            sRet = null;
        }
        return sRet;
    }

    // HTTPS 연결에 기본 인증서 검증을 사용하는 SSL 컨텍스트를 설정한다.
    private static void initSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // With null key and trust managers, init falls back to the platform defaults. The
            // factory becomes the default for every later HttpsURLConnection, so each https
            // request rebuilds and replaces it.
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the URL's body into sWriteFilePath, replacing any existing file, and returns true
     * only when the whole stream was copied. It installs no TLS factory, so https uses whatever
     * default is in place. A status of 400 or above makes getInputStream throw, which yields
     * false.
     */
    public static boolean RequestFile(String sServerURL, String sWriteFilePath, int nConnectTimeout, int nReadTimeout) {

        boolean bRet = false;
        URL url = null;
        InputStream iStream = null;
        FileOutputStream foStream = null;
        int nRead = 0;
        int nBufferSize = 4096;
        byte[] btBuffer = new byte[nBufferSize];

        try {
            // 파일 다운로드를 위한 URL 생성
            url = new URL(sServerURL);

            // Http URL Connection 객체 생성
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // No request body: with output enabled the download would be sent as a POST.
            httpConnection.setDoOutput(false);
            httpConnection.setDoInput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setDefaultUseCaches(false);
            httpConnection.setConnectTimeout(nConnectTimeout * 1000);
            httpConnection.setReadTimeout(nReadTimeout * 1000);
            httpConnection.connect();

            // 파일 수신
            iStream = httpConnection.getInputStream();

            // 파일 쓰기
            foStream = new FileOutputStream(sWriteFilePath);
            while (-1 != (nRead = iStream.read(btBuffer, 0, nBufferSize))) {
                foStream.write(btBuffer, 0, nRead);
            }
            foStream.flush();

            foStream.close();
            iStream.close();
            bRet = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bRet = false;
        } catch (IOException e) {
            e.printStackTrace();
            bRet = false;
        } catch (Exception e) {
            e.printStackTrace();
            bRet = false;
        }
        return bRet;
    }

    public static String ConvertURLToLocalPath(Context context, String sURL, String sTopFolder) {
        String sLocalPath = null;
        String sFileName = null;

        File file = null;
        try {
            file = context.getFilesDir();

            sFileName = sURL.substring("http://".length());
            sFileName = sFileName.replace('/', '.');
            sLocalPath = String.format("%s/%s/%s", file.getAbsoluteFile(), sTopFolder, sFileName);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            sLocalPath = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            sLocalPath = null;
        }
        return sLocalPath;
    }
}
