/*
 * Stand-in for the native library RMethodC that RMethodCWrapper loads, which can't be had. It has
 * exactly the eight natives the wrapper declares. No R-Method server can be had either, so
 * expSendRequest answers the request itself: each appended name gets its own value back as its
 * result, with result error 0. Objects are handles into a table (1 and up), not pointers.
 * The Maven build compiles it to target/native/libRMethodC.so for the tests.
 */

#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ERR_SUCCESS					0
#define ERR_FAIL					-1
#define ERR_NOT_ENOUGH_BUFFER		-57
#define ERR_ADAPTER_DATA_NOTFOUND	-3002

#define MAX_OBJECT					64

typedef struct
{
	jchar*	pChars;
	jsize	nLength;
} Text;

typedef struct
{
	Text	name;
	Text	value;
} Pair;

typedef struct
{
	int		bUsed;
	int		bConnectInfo;
	Text	url, module, method;
	Pair*	arData;
	int		nData;
	Pair*	arResult;
	int		nResult;
} RMethodObject;

static RMethodObject g_arObject[MAX_OBJECT];

static RMethodObject* GetObject(jint ipObject)
{
	if (ipObject < 1 || ipObject > MAX_OBJECT || !g_arObject[ipObject - 1].bUsed)
		return NULL;
	return &g_arObject[ipObject - 1];
}

static Text CopyText(JNIEnv* env, jstring sText)
{
	Text text = { NULL, 0 };
	text.nLength = (*env)->GetStringLength(env, sText);
	text.pChars = malloc(sizeof(jchar) * (text.nLength + 1));
	(*env)->GetStringRegion(env, sText, 0, text.nLength, text.pChars);
	return text;
}

static Text DupText(Text text)
{
	Text copy = { malloc(sizeof(jchar) * (text.nLength + 1)), text.nLength };
	memcpy(copy.pChars, text.pChars, sizeof(jchar) * text.nLength);
	return copy;
}

static int SameText(JNIEnv* env, Text text, jstring sText)
{
	jsize nLength = (*env)->GetStringLength(env, sText);
	const jchar* pChars = NULL;
	int bSame = 0;

	if (nLength != text.nLength)
		return 0;
	pChars = (*env)->GetStringChars(env, sText, NULL);
	bSame = (0 == memcmp(pChars, text.pChars, sizeof(jchar) * nLength));
	(*env)->ReleaseStringChars(env, sText, pChars);
	return bSame;
}

static void FreePairs(Pair** parPair, int* pnPair)
{
	int i = 0;
	for (i = 0; i < *pnPair; ++i)
	{
		free((*parPair)[i].name.pChars);
		free((*parPair)[i].value.pChars);
	}
	free(*parPair);
	*parPair = NULL;
	*pnPair = 0;
}

static void AddPair(Pair** parPair, int* pnPair, Text name, Text value)
{
	*parPair = realloc(*parPair, sizeof(Pair) * (*pnPair + 1));
	(*parPair)[*pnPair].name = name;
	(*parPair)[*pnPair].value = value;
	++*pnPair;
}

/* The index of sName's result in its object, or a negative error code. */
static int FindResult(JNIEnv* env, jint ipObject, jstring sName, RMethodObject** ppObject)
{
	int i = 0;
	*ppObject = GetObject(ipObject);
	if (*ppObject == NULL || sName == NULL)
		return ERR_FAIL;
	for (i = (*ppObject)->nResult - 1; i >= 0; --i)
	{
		if (SameText(env, (*ppObject)->arResult[i].name, sName))
			return i;
	}
	return ERR_ADAPTER_DATA_NOTFOUND;
}

static void ClearConnectInfo(RMethodObject* pObject)
{
	free(pObject->url.pChars);
	free(pObject->module.pChars);
	free(pObject->method.pChars);
	memset(&pObject->url, 0, sizeof(Text));
	memset(&pObject->module, 0, sizeof(Text));
	memset(&pObject->method, 0, sizeof(Text));
	pObject->bConnectInfo = 0;
}

JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expGetNewObject(JNIEnv* env, jclass cls,
		jint nSecLevel, jint nConnectTimeout, jint nRecvTimeout, jint nMaxMsgKByte, jint nLogLevel)
{
	int i = 0;
	for (i = 0; i < MAX_OBJECT; ++i)
	{
		if (!g_arObject[i].bUsed)
		{
			memset(&g_arObject[i], 0, sizeof(RMethodObject));
			g_arObject[i].bUsed = 1;
			return i + 1;
		}
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expReleaseObject(JNIEnv* env, jclass cls, jint ipObject)
{
	RMethodObject* pObject = GetObject(ipObject);
	if (pObject == NULL)
		return;
	ClearConnectInfo(pObject);
	FreePairs(&pObject->arData, &pObject->nData);
	FreePairs(&pObject->arResult, &pObject->nResult);
	pObject->bUsed = 0;
}

JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expSetConnectInfo(JNIEnv* env, jclass cls, jint ipObject,
		jstring sURL, jstring sLogicModuleName, jstring sLogicMethodName)
{
	RMethodObject* pObject = GetObject(ipObject);
	if (pObject == NULL || sURL == NULL || sLogicModuleName == NULL || sLogicMethodName == NULL)
		return ERR_FAIL;
	ClearConnectInfo(pObject);
	pObject->url = CopyText(env, sURL);
	pObject->module = CopyText(env, sLogicModuleName);
	pObject->method = CopyText(env, sLogicMethodName);
	pObject->bConnectInfo = 1;
	return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expAppendData(JNIEnv* env, jclass cls, jint ipObject,
		jstring sName, jstring sValue)
{
	RMethodObject* pObject = GetObject(ipObject);
	if (pObject == NULL || sName == NULL || sValue == NULL)
		return ERR_FAIL;
	AddPair(&pObject->arData, &pObject->nData, CopyText(env, sName), CopyText(env, sValue));
	return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expClearData(JNIEnv* env, jclass cls, jint ipObject)
{
	RMethodObject* pObject = GetObject(ipObject);
	if (pObject == NULL)
		return ERR_FAIL;
	FreePairs(&pObject->arData, &pObject->nData);
	return ERR_SUCCESS;
}

/* The request's answer replaces the results of the one before. */
JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expSendRequest(JNIEnv* env, jclass cls, jint ipObject)
{
	int i = 0;
	RMethodObject* pObject = GetObject(ipObject);
	if (pObject == NULL || !pObject->bConnectInfo)
		return ERR_FAIL;
	FreePairs(&pObject->arResult, &pObject->nResult);
	for (i = 0; i < pObject->nData; ++i)
		AddPair(&pObject->arResult, &pObject->nResult, DupText(pObject->arData[i].name), DupText(pObject->arData[i].value));
	return ERR_SUCCESS;
}

/*
 * arBuffSize[0] is the buffer's size in chars; the result's length goes to arBuffSize[1] and its
 * error to arError[0]. A result needs its length + 1 chars, as the wrapper's retry asks.
 */
JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expGetResult(JNIEnv* env, jclass cls, jint ipObject,
		jstring sName, jintArray arError, jcharArray szBuff, jintArray arBuffSize)
{
	jint arSize[2] = { 0, 0 };
	jint nError = ERR_SUCCESS;
	jchar cEnd = 0;
	Text value;
	RMethodObject* pObject = NULL;
	int nIndex = FindResult(env, ipObject, sName, &pObject);
	if (nIndex < 0)
		return nIndex;

	value = pObject->arResult[nIndex].value;
	(*env)->GetIntArrayRegion(env, arBuffSize, 0, 2, arSize);
	arSize[1] = value.nLength;
	(*env)->SetIntArrayRegion(env, arBuffSize, 0, 2, arSize);
	(*env)->SetIntArrayRegion(env, arError, 0, 1, &nError);
	if (value.nLength + 1 > arSize[0])
		return ERR_NOT_ENOUGH_BUFFER;

	(*env)->SetCharArrayRegion(env, szBuff, 0, value.nLength, value.pChars);
	(*env)->SetCharArrayRegion(env, szBuff, value.nLength, 1, &cEnd);
	return ERR_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_elrevio_deliveryalarm_util_RMethodCWrapper_expClearResult(JNIEnv* env, jclass cls, jint ipObject,
		jstring sName)
{
	RMethodObject* pObject = NULL;
	int nIndex = FindResult(env, ipObject, sName, &pObject);
	if (nIndex < 0)
		return nIndex;

	free(pObject->arResult[nIndex].name.pChars);
	free(pObject->arResult[nIndex].value.pChars);
	memmove(&pObject->arResult[nIndex], &pObject->arResult[nIndex + 1], sizeof(Pair) * (pObject->nResult - nIndex - 1));
	--pObject->nResult;
	return ERR_SUCCESS;
}
