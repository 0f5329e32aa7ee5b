/*
 * Stand-in for the native video encoder library "tgencoding" that com.ixnovik.VideoDelegate loads.
 * The encoding is handed to Debian's ffmpeg, which reads raw RGBA frames from a pipe and writes an
 * H.264 mp4. The engine's GL texture cannot be read here, so every frame is blank (black).
 * One recording at a time; each call returns 0 on success, non-zero otherwise.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/wait.h>

static pid_t encoder = -1;
static int pipe_out = -1;
static unsigned char *frame;
static size_t frame_size;

static int finish(void);

JNIEXPORT jint JNICALL Java_com_ixnovik_VideoDelegate_startVideoEncoding(JNIEnv *env, jobject self,
		jstring filename, jint width, jint height, jint framerate, jint textureID)
{
	char size[32], rate[16];
	int fd[2];
	const char *file;
	finish(); /* a recording that was never ended */
	if (width <= 0 || height <= 0 || framerate <= 0 || pipe(fd) != 0)
		return -1;
	snprintf(size, sizeof size, "%dx%d", (int) width, (int) height);
	snprintf(rate, sizeof rate, "%d", (int) framerate);
	file = (*env)->GetStringUTFChars(env, filename, NULL);
	encoder = fork();
	if (encoder == 0) {
		dup2(fd[0], 0);
		close(fd[0]);
		close(fd[1]);
		execlp("ffmpeg", "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "rawvideo",
				"-pix_fmt", "rgba", "-s", size, "-r", rate, "-i", "pipe:0", "-c:v", "libx264",
				"-preset", "ultrafast", "-pix_fmt", "yuv420p", file, (char *) NULL);
		_exit(127);
	}
	(*env)->ReleaseStringUTFChars(env, filename, file);
	close(fd[0]);
	if (encoder < 0) {
		close(fd[1]);
		return -1;
	}
	pipe_out = fd[1];
	fcntl(pipe_out, F_SETFD, FD_CLOEXEC);
	frame_size = (size_t) width * height * 4;
	frame = calloc(1, frame_size);
	return frame ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_ixnovik_VideoDelegate_renderFrame(JNIEnv *env, jobject self)
{
	size_t done = 0;
	ssize_t n;
	if (pipe_out < 0 || !frame)
		return -1;
	while (done < frame_size) {
		n = write(pipe_out, frame + done, frame_size - done);
		if (n <= 0)
			return -1;
		done += n;
	}
	return 0;
}

/* Ends the running encoder: EOF on its input, then its exit status. */
static int finish(void)
{
	int status = 0;
	if (encoder <= 0)
		return -1;
	close(pipe_out);
	pipe_out = -1;
	free(frame);
	frame = NULL;
	if (waitpid(encoder, &status, 0) < 0)
		status = -1;
	encoder = -1;
	return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

JNIEXPORT jint JNICALL Java_com_ixnovik_VideoDelegate_finishVideoEncoding(JNIEnv *env, jobject self)
{
	return finish();
}
