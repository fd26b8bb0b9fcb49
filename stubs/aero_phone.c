/*
 * Stand-in for libaero_phone, the native phone-model engine that PhoneEngine loads. The real
 * library wraps a language-model runtime and GGUF models that cannot be had here. This one keeps
 * PhoneEngine's four JNI calls working: it checks that the model file exists, keeps the last
 * keptPairs exchanges of the prompts it is given, counts their words as prompt tokens, and answers
 * with the words of the newest prompt, one token at a time, up to requestedMax. cancelJob makes a
 * running or later turn fail with "cancelled".
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { volatile int cancelled; } job;

static void fail(JNIEnv *env, const char *code) {
  jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
  if (type != NULL) (*env)->ThrowNew(env, type, code);
}

static int words(const char *text, size_t length) {
  int count = 0, inside = 0;
  for (size_t i = 0; i < length; i++) {
    int space = text[i] == ' ' || text[i] == '\n' || text[i] == '\t' || text[i] == '\r';
    if (!space && !inside) count++;
    inside = !space;
  }
  return count;
}

JNIEXPORT jlong JNICALL Java_si_belnedex_aero_PhoneEngine_newJob(JNIEnv *env, jclass type) {
  return (jlong) (intptr_t) calloc(1, sizeof(job));
}

JNIEXPORT void JNICALL Java_si_belnedex_aero_PhoneEngine_cancelJob(JNIEnv *env, jclass type, jlong handle) {
  if (handle != 0) ((job *) (intptr_t) handle)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_si_belnedex_aero_PhoneEngine_freeJob(JNIEnv *env, jclass type, jlong handle) {
  free((job *) (intptr_t) handle);
}

JNIEXPORT jbyteArray JNICALL Java_si_belnedex_aero_PhoneEngine_runNative(JNIEnv *env, jclass type,
    jlong handle, jstring modelPath, jobjectArray prompts, jint requestedMax, jint keptPairs,
    jintArray metadata) {
  job *turn = (job *) (intptr_t) handle;
  const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
  FILE *model = path == NULL ? NULL : fopen(path, "rb");
  if (path != NULL) (*env)->ReleaseStringUTFChars(env, modelPath, path);
  if (model == NULL) { fail(env, "model"); return NULL; }
  fclose(model);

  jsize count = (*env)->GetArrayLength(env, prompts);
  if (count < 1) { fail(env, "context"); return NULL; }
  int pairs = (count - 1) / 2, kept = keptPairs < 0 ? 0 : keptPairs;
  int omitted = pairs > kept ? pairs - kept : 0, promptTokens = 0;
  for (jsize i = 2 * omitted; i < count; i++) {
    jbyteArray prompt = (jbyteArray) (*env)->GetObjectArrayElement(env, prompts, i);
    jsize length = (*env)->GetArrayLength(env, prompt);
    jbyte *bytes = (*env)->GetByteArrayElements(env, prompt, NULL);
    promptTokens += words((const char *) bytes, (size_t) length);
    (*env)->ReleaseByteArrayElements(env, prompt, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, prompt);
  }

  jbyteArray last = (jbyteArray) (*env)->GetObjectArrayElement(env, prompts, count - 1);
  jsize length = (*env)->GetArrayLength(env, last);
  char *question = calloc((size_t) length + 1, 1);
  (*env)->GetByteArrayRegion(env, last, 0, length, (jbyte *) question);
  const char *lead = "You asked:";
  char *answer = calloc(strlen(lead) + (size_t) length + 2, 1);
  strcpy(answer, lead);
  int generated = 0, limited = 0;
  struct timespec pause = {0, 10 * 1000 * 1000};
  for (char *word = strtok(question, " \n\t\r"); word != NULL; word = strtok(NULL, " \n\t\r")) {
    if (turn->cancelled) break;
    if (generated >= requestedMax) { limited = 1; break; }
    strcat(answer, " ");
    strcat(answer, word);
    generated++;
    nanosleep(&pause, NULL);
  }
  free(question);
  if (turn->cancelled) { free(answer); fail(env, "cancelled"); return NULL; }

  jint values[4] = {promptTokens, generated, omitted, limited};
  (*env)->SetIntArrayRegion(env, metadata, 0, 4, values);
  jsize size = (jsize) strlen(answer);
  jbyteArray result = (*env)->NewByteArray(env, size);
  (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) answer);
  free(answer);
  return result;
}
