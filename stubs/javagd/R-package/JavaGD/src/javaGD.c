/*
 * Stand-in for the native graphics device of the R package JavaGD, which no registry here serves.
 * Written from the program's callers: it creates the Java class named by the environment variable
 * JAVAGD_CLASS_NAME (a subclass of org.rosuda.javaGD.GDInterface: ui.app.r.gd.GD when R is embedded,
 * core.app.r.base.RServerGD in the R child process) in the JVM that hosts R (JRI), and calls its
 * gd* methods for each call of R's graphics engine. javaGDresize(devNr) re-reads the size and
 * replays the page (RClient.gdResize).
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <R.h>
#include <Rinternals.h>
#include <R_ext/GraphicsEngine.h>
#include <R_ext/GraphicsDevice.h>

#define S_COL 1
#define S_FILL 2
#define S_LINE 4
#define S_FONT 8

typedef struct {
	jobject obj;	/* global reference to the Java device */
	int sent;	/* which parts of the state the Java side holds; cleared by a new page */
	int col, fill, lty, face;
	double lwd, cex, ps, lineheight;
	char family[201];
	int hold;
} JGD;

static JavaVM *jvm;

static JNIEnv *getEnv(void)
{
	JNIEnv *env;
	if (!jvm) {
		jsize n = 0;
		jint (*getVMs)(JavaVM **, jsize, jsize *) =
			(jint (*)(JavaVM **, jsize, jsize *)) dlsym(RTLD_DEFAULT, "JNI_GetCreatedJavaVMs");
		if (!getVMs) {
			void *h = dlopen("libjvm.so", RTLD_LAZY | RTLD_NOLOAD);
			if (h) getVMs = (jint (*)(JavaVM **, jsize, jsize *)) dlsym(h, "JNI_GetCreatedJavaVMs");
		}
		if (!getVMs || getVMs(&jvm, 1, &n) != JNI_OK || n < 1) {
			jvm = NULL;
			return NULL;
		}
	}
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_2) == JNI_EDETACHED
		&& (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL) != 0)
		return NULL;
	return env;
}

/* R runs the main loop inside one native call, so every call gets its own local frame. */
static JNIEnv *begin(pDevDesc dd)
{
	JGD *xd = (JGD *) dd->deviceSpecific;
	JNIEnv *env = xd->obj ? getEnv() : NULL;
	if (env && (*env)->PushLocalFrame(env, 16) != 0) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return env;
}

static void end(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

static jmethodID method(JNIEnv *env, pDevDesc dd, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, ((JGD *) dd->deviceSpecific)->obj);
	return (*env)->GetMethodID(env, cls, name, sig);
}

static void callV(pDevDesc dd, const char *name, const char *sig, ...)
{
	JNIEnv *env = begin(dd);
	jmethodID m;
	va_list ap;
	if (!env) return;
	if ((m = method(env, dd, name, sig))) {
		va_start(ap, sig);
		(*env)->CallVoidMethodV(env, ((JGD *) dd->deviceSpecific)->obj, m, ap);
		va_end(ap);
	}
	end(env);
}

/* The result array as doubles into out (at most max), or -1 for null. */
static int callD(pDevDesc dd, const char *name, const char *sig, double *out, int max, ...)
{
	JNIEnv *env = begin(dd);
	jmethodID m;
	jobject a = NULL;
	int n = -1;
	va_list ap;
	if (!env) return -1;
	if ((m = method(env, dd, name, sig))) {
		va_start(ap, max);
		a = (*env)->CallObjectMethodV(env, ((JGD *) dd->deviceSpecific)->obj, m, ap);
		va_end(ap);
	}
	if (a && !(*env)->ExceptionCheck(env)) {
		n = (*env)->GetArrayLength(env, (jdoubleArray) a);
		if (n > max) n = max;
		(*env)->GetDoubleArrayRegion(env, (jdoubleArray) a, 0, n, out);
	}
	end(env);
	return n;
}

static jdoubleArray doubles(JNIEnv *env, int n, double *x)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, a, 0, n, x);
	return a;
}

static jstring string(JNIEnv *env, const char *s, Rboolean utf8)
{
	return (*env)->NewStringUTF(env, utf8 ? s : translateCharUTF8(mkChar(s)));
}

/* Sends the parts of gc named in what that differ from what the Java side holds. */
static void sendGC(const pGEcontext gc, pDevDesc dd, int what)
{
	JGD *xd = (JGD *) dd->deviceSpecific;
	if ((what & S_COL) && (!(xd->sent & S_COL) || xd->col != gc->col)) {
		callV(dd, "gdcSetColor", "(I)V", gc->col);
		xd->col = gc->col;
		xd->sent |= S_COL;
	}
	if ((what & S_FILL) && (!(xd->sent & S_FILL) || xd->fill != gc->fill)) {
		callV(dd, "gdcSetFill", "(I)V", gc->fill);
		xd->fill = gc->fill;
		xd->sent |= S_FILL;
	}
	if ((what & S_LINE) && (!(xd->sent & S_LINE) || xd->lwd != gc->lwd || xd->lty != gc->lty)) {
		callV(dd, "gdcSetLine", "(DI)V", gc->lwd, gc->lty);
		xd->lwd = gc->lwd;
		xd->lty = gc->lty;
		xd->sent |= S_LINE;
	}
	if ((what & S_FONT) && (!(xd->sent & S_FONT) || xd->cex != gc->cex || xd->ps != gc->ps
		|| xd->lineheight != gc->lineheight || xd->face != gc->fontface
		|| strcmp(xd->family, gc->fontfamily))) {
		JNIEnv *env = begin(dd);
		jmethodID m;
		if (!env) return;
		if ((m = method(env, dd, "gdcSetFont", "(DDDILjava/lang/String;)V")))
			(*env)->CallVoidMethod(env, xd->obj, m, gc->cex, gc->ps, gc->lineheight, gc->fontface,
				string(env, gc->fontfamily, FALSE));
		end(env);
		xd->cex = gc->cex;
		xd->ps = gc->ps;
		xd->lineheight = gc->lineheight;
		xd->face = gc->fontface;
		strcpy(xd->family, gc->fontfamily);
		xd->sent |= S_FONT;
	}
}

static void jgdActivate(pDevDesc dd)
{
	callV(dd, "gdActivate", "()V");
}

static void jgdDeactivate(pDevDesc dd)
{
	callV(dd, "gdDeactivate", "()V");
}

static void jgdCircle(double x, double y, double r, const pGEcontext gc, pDevDesc dd)
{
	sendGC(gc, dd, S_COL | S_FILL | S_LINE);
	callV(dd, "gdCircle", "(DDD)V", x, y, r);
}

static void jgdClip(double x0, double x1, double y0, double y1, pDevDesc dd)
{
	callV(dd, "gdClip", "(DDDD)V", x0, x1, y0, y1);
}

static void jgdClose(pDevDesc dd)
{
	JGD *xd = (JGD *) dd->deviceSpecific;
	JNIEnv *env;
	callV(dd, "gdClose", "()V");
	if (xd->obj && (env = getEnv()))
		(*env)->DeleteGlobalRef(env, xd->obj);
	free(xd);
}

static Rboolean jgdLocator(double *x, double *y, pDevDesc dd)
{
	double xy[2];
	if (callD(dd, "gdLocator", "()[D", xy, 2) < 2) return FALSE;
	*x = xy[0];
	*y = xy[1];
	return TRUE;
}

static void jgdLine(double x1, double y1, double x2, double y2, const pGEcontext gc, pDevDesc dd)
{
	sendGC(gc, dd, S_COL | S_LINE);
	callV(dd, "gdLine", "(DDDD)V", x1, y1, x2, y2);
}

static void jgdMetricInfo(int c, const pGEcontext gc, double *ascent, double *descent, double *width,
	pDevDesc dd)
{
	double m[3] = { 0, 0, 0 };
	sendGC(gc, dd, S_FONT);
	callD(dd, "gdMetricInfo", "(I)[D", m, 3, c);
	*ascent = m[0];
	*descent = m[1];
	*width = m[2];
}

static void jgdMode(int mode, pDevDesc dd)
{
	callV(dd, "gdMode", "(I)V", mode);
}

static void jgdNewPage(const pGEcontext gc, pDevDesc dd)
{
	JGD *xd = (JGD *) dd->deviceSpecific;
	callV(dd, "gdNewPage", "(I)V", ndevNumber(dd));
	xd->sent = 0;
	if (R_ALPHA(gc->fill) > 0) {
		callV(dd, "gdcSetColor", "(I)V", R_TRANWHITE);
		callV(dd, "gdcSetFill", "(I)V", gc->fill);
		callV(dd, "gdRect", "(DDDD)V", dd->left, dd->top, dd->right, dd->bottom);
	}
	callV(dd, "gdClip", "(DDDD)V", dd->clipLeft, dd->clipRight, dd->clipBottom, dd->clipTop);
}

static void poly(const char *name, int what, int n, double *x, double *y, const pGEcontext gc, pDevDesc dd)
{
	JNIEnv *env;
	jmethodID m;
	sendGC(gc, dd, what);
	if (!(env = begin(dd))) return;
	if ((m = method(env, dd, name, "(I[D[D)V")))
		(*env)->CallVoidMethod(env, ((JGD *) dd->deviceSpecific)->obj, m, n, doubles(env, n, x),
			doubles(env, n, y));
	end(env);
}

static void jgdPolygon(int n, double *x, double *y, const pGEcontext gc, pDevDesc dd)
{
	poly("gdPolygon", S_COL | S_FILL | S_LINE, n, x, y, gc, dd);
}

static void jgdPolyline(int n, double *x, double *y, const pGEcontext gc, pDevDesc dd)
{
	poly("gdPolyline", S_COL | S_LINE, n, x, y, gc, dd);
}

static void jgdPath(double *x, double *y, int npoly, int *nper, Rboolean winding, const pGEcontext gc,
	pDevDesc dd)
{
	JNIEnv *env;
	jmethodID m;
	jintArray a;
	int i, n = 0;
	sendGC(gc, dd, S_COL | S_FILL | S_LINE);
	if (!(env = begin(dd))) return;
	for (i = 0; i < npoly; i++) n += nper[i];
	a = (*env)->NewIntArray(env, npoly);
	(*env)->SetIntArrayRegion(env, a, 0, npoly, nper);
	if ((m = method(env, dd, "gdPath", "(I[I[D[DZ)V")))
		(*env)->CallVoidMethod(env, ((JGD *) dd->deviceSpecific)->obj, m, npoly, a, doubles(env, n, x),
			doubles(env, n, y), winding ? JNI_TRUE : JNI_FALSE);
	end(env);
}

static void jgdRect(double x0, double y0, double x1, double y1, const pGEcontext gc, pDevDesc dd)
{
	sendGC(gc, dd, S_COL | S_FILL | S_LINE);
	callV(dd, "gdRect", "(DDDD)V", x0, y0, x1, y1);
}

/* Pixels go to Java as bytes red, green, blue, alpha. */
static void jgdRaster(unsigned int *raster, int w, int h, double x, double y, double width, double height,
	double rot, Rboolean interpolate, const pGEcontext gc, pDevDesc dd)
{
	JNIEnv *env;
	jmethodID m;
	jbyteArray a;
	jbyte *b;
	int i;
	if (!(env = begin(dd))) return;
	a = (*env)->NewByteArray(env, 4 * w * h);
	if (a && (b = (*env)->GetByteArrayElements(env, a, NULL))) {
		for (i = 0; i < w * h; i++) {
			b[4 * i] = (jbyte) R_RED(raster[i]);
			b[4 * i + 1] = (jbyte) R_GREEN(raster[i]);
			b[4 * i + 2] = (jbyte) R_BLUE(raster[i]);
			b[4 * i + 3] = (jbyte) R_ALPHA(raster[i]);
		}
		(*env)->ReleaseByteArrayElements(env, a, b, 0);
		if ((m = method(env, dd, "gdRaster", "([BIIDDDDDZ)V")))
			(*env)->CallVoidMethod(env, ((JGD *) dd->deviceSpecific)->obj, m, a, w, h, x, y, width, height,
				rot, interpolate ? JNI_TRUE : JNI_FALSE);
	}
	end(env);
}

static void jgdSize(double *left, double *right, double *bottom, double *top, pDevDesc dd)
{
	*left = dd->left;
	*right = dd->right;
	*bottom = dd->bottom;
	*top = dd->top;
}

static double strWidth(const char *str, const pGEcontext gc, pDevDesc dd, Rboolean utf8)
{
	JNIEnv *env;
	jmethodID m;
	double w = 0;
	sendGC(gc, dd, S_FONT);
	if (!(env = begin(dd))) return 0;
	if ((m = method(env, dd, "gdStrWidth", "(Ljava/lang/String;)D")))
		w = (*env)->CallDoubleMethod(env, ((JGD *) dd->deviceSpecific)->obj, m, string(env, str, utf8));
	end(env);
	return w;
}

static double jgdStrWidth(const char *str, const pGEcontext gc, pDevDesc dd)
{
	return strWidth(str, gc, dd, FALSE);
}

static double jgdStrWidthUTF8(const char *str, const pGEcontext gc, pDevDesc dd)
{
	return strWidth(str, gc, dd, TRUE);
}

static void text(double x, double y, const char *str, double rot, double hadj, const pGEcontext gc,
	pDevDesc dd, Rboolean utf8)
{
	JNIEnv *env;
	jmethodID m;
	sendGC(gc, dd, S_COL | S_FONT);
	if (!(env = begin(dd))) return;
	if ((m = method(env, dd, "gdText", "(DDLjava/lang/String;DD)V")))
		(*env)->CallVoidMethod(env, ((JGD *) dd->deviceSpecific)->obj, m, x, y, string(env, str, utf8), rot,
			hadj);
	end(env);
}

static void jgdText(double x, double y, const char *str, double rot, double hadj, const pGEcontext gc,
	pDevDesc dd)
{
	text(x, y, str, rot, hadj, gc, dd, FALSE);
}

static void jgdTextUTF8(double x, double y, const char *str, double rot, double hadj, const pGEcontext gc,
	pDevDesc dd)
{
	text(x, y, str, rot, hadj, gc, dd, TRUE);
}

static int jgdHoldflush(pDevDesc dd, int level)
{
	JGD *xd = (JGD *) dd->deviceSpecific;
	xd->hold += level;
	if (xd->hold < 0) xd->hold = 0;
	if (level > 0)
		callV(dd, "gdHold", "()V");
	else if (level < 0)
		callV(dd, "gdFlush", "(Z)V", xd->hold == 0 ? JNI_TRUE : JNI_FALSE);
	return xd->hold;
}

/* No patterns, clipping paths or masks here (deviceVersion 0), but grid sets and releases them all the same. */
static SEXP jgdSetPattern(SEXP pattern, pDevDesc dd)
{
	return R_NilValue;
}

static SEXP jgdSetPath(SEXP path, SEXP ref, pDevDesc dd)
{
	return R_NilValue;
}

static void jgdRelease(SEXP ref, pDevDesc dd)
{
}

/* Takes the device's size from gdSize() when it answers; FALSE when it doesn't. */
static Rboolean readSize(pDevDesc dd)
{
	double s[4];
	if (callD(dd, "gdSize", "()[D", s, 4) < 4) return FALSE;
	dd->left = dd->clipLeft = s[0];
	dd->right = dd->clipRight = s[1];
	dd->bottom = dd->clipBottom = s[2];
	dd->top = dd->clipTop = s[3];
	return TRUE;
}

/* Creates the Java device: found by the class loader of the JVM's calling code, else by the thread's. */
static jobject newJavaDevice(JNIEnv *env, const char *className)
{
	jclass cls = (*env)->FindClass(env, className);
	jmethodID m;
	if (!cls) {
		char dotted[512];
		jclass tc = (*env)->FindClass(env, "java/lang/Thread"), lc = (*env)->FindClass(env, "java/lang/ClassLoader");
		jobject t, loader;
		char *p;
		(*env)->ExceptionClear(env);
		strncpy(dotted, className, sizeof(dotted) - 1);
		dotted[sizeof(dotted) - 1] = 0;
		for (p = dotted; *p; p++) if (*p == '/') *p = '.';
		t = (*env)->CallStaticObjectMethod(env, tc,
			(*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;"));
		loader = (*env)->CallObjectMethod(env, t,
			(*env)->GetMethodID(env, tc, "getContextClassLoader", "()Ljava/lang/ClassLoader;"));
		if (!loader)
			loader = (*env)->CallStaticObjectMethod(env, lc,
				(*env)->GetStaticMethodID(env, lc, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
		cls = (jclass) (*env)->CallObjectMethod(env, loader,
			(*env)->GetMethodID(env, lc, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
			(*env)->NewStringUTF(env, dotted));
		if ((*env)->ExceptionCheck(env) || !cls) return NULL;
	}
	m = (*env)->GetMethodID(env, cls, "<init>", "()V");
	return m ? (*env)->NewObject(env, cls, m) : NULL;
}

SEXP newJavaGD(SEXP name, SEXP width, SEXP height, SEXP ps)
{
	const char *className = getenv("JAVAGD_CLASS_NAME");
	double w = asReal(width), h = asReal(height), p = asReal(ps);
	JNIEnv *env;
	jobject obj;

	R_GE_checkVersionOrDie(R_GE_version);
	R_CheckDeviceAvailable();
	if (!className || !*className) error("JAVAGD_CLASS_NAME is not set");
	if (!(env = getEnv())) error("JavaGD: R is not hosted by a Java virtual machine");
	(*env)->PushLocalFrame(env, 16);
	obj = newJavaDevice(env, className);
	if (!obj) {
		end(env);
		error("JavaGD: cannot create %s", className);
	}
	BEGIN_SUSPEND_INTERRUPTS {
		pDevDesc dd = (pDevDesc) calloc(1, sizeof(DevDesc));
		JGD *xd = (JGD *) calloc(1, sizeof(JGD));
		pGEDevDesc gdd;

		xd->obj = (*env)->NewGlobalRef(env, obj);
		end(env);
		dd->deviceSpecific = xd;
		dd->left = dd->clipLeft = 0;
		dd->right = dd->clipRight = w;
		dd->bottom = dd->clipBottom = h;
		dd->top = dd->clipTop = 0;
		callV(dd, "gdOpen", "(DD)V", w, h);
		readSize(dd);

		dd->xCharOffset = 0.4900;
		dd->yCharOffset = 0.3333;
		dd->yLineBias = 0.2;
		dd->ipr[0] = dd->ipr[1] = 1.0 / 72;
		dd->cra[0] = 0.9 * p;
		dd->cra[1] = 1.2 * p;
		dd->gamma = 1;
		dd->canClip = TRUE;
		dd->canChangeGamma = FALSE;
		dd->canHAdj = 2;
		dd->startps = p;
		dd->startcol = R_RGB(0, 0, 0);
		dd->startfill = R_RGB(255, 255, 255);
		dd->startlty = LTY_SOLID;
		dd->startfont = 1;
		dd->startgamma = 1;
		dd->displayListOn = TRUE;
		dd->hasTextUTF8 = TRUE;
		dd->wantSymbolUTF8 = TRUE;
		dd->useRotatedTextInContour = TRUE;
		dd->haveTransparency = 2;
		dd->haveTransparentBg = 2;
		dd->haveRaster = 2;
		dd->haveCapture = 1;
		dd->haveLocator = 2;

		dd->activate = jgdActivate;
		dd->deactivate = jgdDeactivate;
		dd->circle = jgdCircle;
		dd->clip = jgdClip;
		dd->close = jgdClose;
		dd->locator = jgdLocator;
		dd->line = jgdLine;
		dd->metricInfo = jgdMetricInfo;
		dd->mode = jgdMode;
		dd->newPage = jgdNewPage;
		dd->polygon = jgdPolygon;
		dd->polyline = jgdPolyline;
		dd->path = jgdPath;
		dd->rect = jgdRect;
		dd->raster = jgdRaster;
		dd->size = jgdSize;
		dd->strWidth = jgdStrWidth;
		dd->text = jgdText;
		dd->strWidthUTF8 = jgdStrWidthUTF8;
		dd->textUTF8 = jgdTextUTF8;
		dd->holdflush = jgdHoldflush;
		dd->setPattern = jgdSetPattern;
		dd->releasePattern = jgdRelease;
		dd->setClipPath = jgdSetPath;
		dd->releaseClipPath = jgdRelease;
		dd->setMask = jgdSetPath;
		dd->releaseMask = jgdRelease;

		gdd = GEcreateDevDesc(dd);
		GEaddDevice2(gdd, CHAR(STRING_ELT(name, 0)));
	} END_SUSPEND_INTERRUPTS;
	return R_NilValue;
}

/* .C("javaGDresize", devNr): the view's size changed; take it and draw the page again. R has 64 device slots. */
void javaGDresize(int *devNr)
{
	pGEDevDesc gdd = (*devNr >= 0 && *devNr < 64) ? GEgetDevice(*devNr) : NULL;
	if (!gdd || !gdd->dev || gdd->dev->activate != jgdActivate) return;
	if (readSize(gdd->dev))
		GEplayDisplayList(gdd);
}
