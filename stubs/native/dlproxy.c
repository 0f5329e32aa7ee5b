/*
 * Stand-in for the native library "dlproxy" that com.ixnovik.media.FfmpegService loads to run
 * ffmpeg in-process. Here run() starts Debian's ffmpeg with the given arguments (args[0] is
 * "ffmpeg") as a child process and returns its exit status; libPath is not needed (may be null).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/wait.h>

JNIEXPORT jint JNICALL Java_com_ixnovik_media_FfmpegService_run(JNIEnv *env, jclass cls,
		jstring libPath, jobjectArray args)
{
	jsize n = args ? (*env)->GetArrayLength(env, args) : 0, i;
	char **argv;
	int status = -1, in;
	pid_t pid;
	if (n < 1)
		return -1;
	/* ffmpeg's console options (which read stdin) and banner are turned off */
	argv = calloc(n + 5, sizeof(char *));
	argv[0] = strdup("ffmpeg");
	argv[1] = "-nostdin";
	argv[2] = "-hide_banner";
	argv[3] = "-loglevel";
	argv[4] = "error";
	for (i = 1; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		argv[i + 4] = strdup(c);
		(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
	}
	pid = fork();
	if (pid == 0) {
		in = open("/dev/null", O_RDWR);
		dup2(in, 0);
		dup2(in, 1);
		execvp("ffmpeg", argv);
		_exit(127);
	}
	if (pid > 0 && waitpid(pid, &status, 0) > 0)
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
	else
		status = -1;
	for (i = 0; i < n; i++)
		free(argv[i == 0 ? 0 : i + 4]);
	free(argv);
	return status;
}
