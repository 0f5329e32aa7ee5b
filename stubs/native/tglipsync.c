/*
 * Stand-in for the tglipsync native lipsync library (JNI of com.ixnovik.media.ComputeLipsyncTask).
 * The model data (raw/hiq40_20_38generic) gives "window_ms N" and "min_ms N", the trigger data
 * (raw/anno) "threshold X" (RMS as a fraction of full scale) and "voiced NAME". A 16-bit PCM WAV
 * is cut into windows; quiet windows become "silence", loud ones NAME; runs shorter than min_ms
 * join their neighbour. Tags are TgaTag.TAG_VISEME with start and duration in ms.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int window_ms = 0, min_ms = 0;
static double threshold = 0;
static char voiced[32] = "";

/* Copies a Java byte array into a NUL-terminated string, or returns NULL if it is null or empty. */
static char *text_of(JNIEnv *env, jbyteArray data) {
	jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
	char *s;
	if (n <= 0)
		return NULL;
	s = calloc(n + 1, 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) s);
	return s;
}

static const char *value_of(const char *text, const char *key) {
	const char *p = strstr(text, key);
	return p ? p + strlen(key) : "";
}

JNIEXPORT jint JNICALL Java_com_ixnovik_media_ComputeLipsyncTask_initializeLipsync(JNIEnv *env,
		jobject self, jbyteArray hmm, jbyteArray trig) {
	char *model = text_of(env, hmm), *trigger = text_of(env, trig);
	int ok = model && trigger;
	window_ms = min_ms = 0;
	if (ok) {
		window_ms = atoi(value_of(model, "window_ms"));
		min_ms = atoi(value_of(model, "min_ms"));
		threshold = atof(value_of(trigger, "threshold"));
		ok = window_ms > 0 && threshold > 0 && sscanf(value_of(trigger, "voiced"), "%31s", voiced) == 1;
	}
	if (!ok)
		window_ms = 0;
	free(model);
	free(trigger);
	return ok ? 0 : -1;
}

static unsigned rd(const unsigned char *p, int n) {
	unsigned v = 0;
	while (n--)
		v = v << 8 | p[n];
	return v;
}

/* Reads the PCM of a 16-bit WAV file; returns the sample count (all channels) or -1. */
static long read_wav(const char *path, short **pcm, int *rate, int *channels) {
	unsigned char h[8], fmt[16];
	long count = -1;
	FILE *f = fopen(path, "rb");
	if (!f)
		return -1;
	*rate = 0;
	if (fread(h, 1, 8, f) == 8 && !memcmp(h, "RIFF", 4) && fread(h, 1, 4, f) == 4 && !memcmp(h, "WAVE", 4)) {
		while (fread(h, 1, 8, f) == 8) {
			unsigned size = rd(h + 4, 4);
			if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
				*channels = rd(fmt + 2, 2);
				*rate = rd(fmt + 4, 4);
				if (rd(fmt, 2) != 1 || rd(fmt + 14, 2) != 16 || *channels < 1)
					break;
				fseek(f, size - 16 + (size & 1), SEEK_CUR);
			} else if (!memcmp(h, "data", 4) && *rate) {
				long here = ftell(f);
				fseek(f, 0, SEEK_END);
				if (size > ftell(f) - here) /* sizes not written yet: up to the end */
					size = ftell(f) - here;
				fseek(f, here, SEEK_SET);
				*pcm = malloc(size + 2);
				count = fread(*pcm, 1, size, f) / 2;
				break;
			} else {
				fseek(f, size + (size & 1), SEEK_CUR);
			}
		}
	}
	fclose(f);
	return count;
}

typedef struct {
	int loud;
	long frames;
} run_t;

JNIEXPORT jobjectArray JNICALL Java_com_ixnovik_media_ComputeLipsyncTask_computeLipsyncOnResource(JNIEnv *env,
		jobject self, jstring resource) {
	const char *path;
	short *pcm = NULL;
	int rate, channels = 1, changed;
	long count, frames, window, a, j, i, k, n = 0, at = 0;
	run_t *runs;
	jobjectArray result = NULL;
	jclass cls;
	jmethodID ctor;

	if (window_ms <= 0 || resource == NULL)
		return NULL;
	path = (*env)->GetStringUTFChars(env, resource, NULL);
	count = read_wav(path, &pcm, &rate, &channels);
	(*env)->ReleaseStringUTFChars(env, resource, path);
	if (count < 0) {
		free(pcm);
		return NULL;
	}
	frames = count / channels;
	window = (long) rate * window_ms / 1000;
	if (window < 1)
		window = 1;
	runs = calloc(frames / window + 2, sizeof(run_t));
	/* Each window is loud when its RMS reaches the threshold; equal windows make one run. */
	for (a = 0; a < frames; a += window) {
		long b = a + window < frames ? a + window : frames;
		double sum = 0;
		int loud;
		for (j = a * channels; j < b * channels; j++)
			sum += (double) pcm[j] * pcm[j];
		loud = sqrt(sum / ((b - a) * channels)) / 32768.0 >= threshold;
		if (n && runs[n - 1].loud == loud)
			runs[n - 1].frames += b - a;
		else
			runs[n++] = (run_t) {loud, b - a};
	}
	/* A run shorter than min_ms takes the loudness of the run before it (the first: after it). */
	do {
		changed = 0;
		for (i = 0; i < n && n > 1 && !changed; i++)
			if (runs[i].frames * 1000 / rate < min_ms) {
				runs[i].loud = runs[i ? i - 1 : 1].loud;
				changed = 1;
			}
		for (i = 0, k = 0; i < n; i++)
			if (k && runs[k - 1].loud == runs[i].loud)
				runs[k - 1].frames += runs[i].frames;
			else
				runs[k++] = runs[i];
		n = k;
	} while (changed);
	cls = (*env)->FindClass(env, "com/ixnovik/media/TgaTag");
	ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;II)V") : NULL;
	if (ctor)
		result = (*env)->NewObjectArray(env, n, cls, NULL);
	for (i = 0; result && i < n; i++) {
		jstring desc = (*env)->NewStringUTF(env, runs[i].loud ? voiced : "silence");
		jint ms = (jint) (at * 1000 / rate), dur = (jint) ((at + runs[i].frames) * 1000 / rate) - ms;
		jobject tag = (*env)->NewObject(env, cls, ctor, 0, desc, ms, dur);
		(*env)->SetObjectArrayElement(env, result, i, tag);
		(*env)->DeleteLocalRef(env, tag);
		(*env)->DeleteLocalRef(env, desc);
		at += runs[i].frames;
	}
	free(pcm);
	free(runs);
	return result;
}
