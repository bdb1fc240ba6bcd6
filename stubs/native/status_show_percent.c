/*
 * Stand-in for the host program's native progress display: the JNI side of
 * com.fendanex.StUrlExtender.status_show_percent. Prints the progress as a whole
 * percent on standard output when total > 0, and nothing otherwise.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_fendanex_StUrlExtender_status_1show_1percent(JNIEnv *env, jclass cls, jdouble number, jdouble total)
{
	if (total > 0) {
		printf("%d%%\n", (int) (number * 100 / total));
		fflush(stdout);
	}
}
