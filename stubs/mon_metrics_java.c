/*
 * Stand-in for the native mon_metrics library and its JNI glue (libmon_metrics_java), which can't
 * be had here. Written from its Java callers: a message keeps its metrics and dimensions in memory,
 * and a send writes their text (see dump) to a plain file that stands for the shared-memory
 * segment, or sends it to the collector as one UDP datagram.
 */
#define _GNU_SOURCE
#include <math.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "galvovo_yms_mon_metrics_mon_metricsJNI.h"

#define J(f) JNICALL Java_galvovo_yms_mon_1metrics_mon_1metricsJNI_##f

/* COUNT and the 12 aggregations after it are in the order that dump prints them */
enum { SHM = 1, MSG = 2, SHARED = 4, NUMBER = 8, STATS = 16, HISTOGRAM = 32, COUNT = 64,
  DEBUG = 1 << 19, NORMAL = 1 << 20, HIGH = 1 << 21, FORCE = 1 << 22, COUNTER = 1 << 23,
  COUNTER_NAN = 1 << 26 };
#define AGGS (0x1fff * COUNT)
#define LEVELS (DEBUG | NORMAL | HIGH)
#define MAX_DIMENSIONS 10
#define MAX_BUCKETS 32

typedef struct metric {
  char *name;
  int flags, n, started, nb;  /* n: values since the last send or reset; nb: histogram bounds */
  double v, *s, t0, b[MAX_BUCKETS];  /* v: a NUMBER's value; s: the samples of the others */
  struct metric *next;
} metric;

typedef struct {
  char *app, *dest, *path, *dim[MAX_DIMENSIONS][2];
  int flags, ndim, port, err;
  long step, freq;
  double last;  /* ms of the last send */
  metric *metrics;
} msg;

typedef struct { msg *_opaque; } MonMsg;

static char *default_app;

static char *str(JNIEnv *env, jstring s) {
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  char *r = c ? strdup(c) : NULL;
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static double now(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* The message behind a handle, its error cleared for the call */
static msg *use(jlong p) {
  msg *m = (msg *)(intptr_t)p;
  m->err = 0;
  return m;
}

static msg *create(const char *app, int flags) {
  msg *m;
  if (!app) app = default_app;
  if (!app || !*app) return NULL;
  m = calloc(1, sizeof *m);
  m->app = strdup(app);
  m->dest = strdup("localhost");
  m->port = 8125;
  m->step = 60;
  m->last = -INFINITY;
  m->flags = flags;
  /* SHARED: one segment for every process of the application */
  asprintf(&m->path, flags & SHARED ? "/dev/shm/mon_metrics_%s" : "/dev/shm/mon_metrics_%s.%d",
           app, getpid());
  return m;
}

static void clear(msg *m) {
  for (metric *x = m->metrics; x; x = x->next) x->n = x->started = 0, x->v = 0;
}

static void reset_dimensions(msg *m) {
  for (; m->ndim; m->ndim--) free(m->dim[m->ndim - 1][0]), free(m->dim[m->ndim - 1][1]);
}

static void destroy(msg *m) {
  if (!m) return;
  reset_dimensions(m);
  for (metric *x; (x = m->metrics); free(x)) m->metrics = x->next, free(x->name), free(x->s);
  free(m->app), free(m->dest), free(m->path), free(m);
}

/* Finds the metric, or creates it with these flags when make is set; takes the name */
static metric *get(msg *m, char *name, int flags, int make) {
  metric **x = &m->metrics;
  if (!name || !*name) m->err = -4;
  else {
    while (*x && strcmp((*x)->name, name)) x = &(*x)->next;
    if (!*x && make) {
      *x = calloc(1, sizeof **x);
      (*x)->name = name;
      (*x)->flags = flags;
      return *x;
    }
    if (!*x) m->err = -3;
  }
  free(name);
  return m->err ? NULL : *x;
}

/* A NUMBER takes the value, added or set; the other types add it as a sample */
static void put(metric *x, double v, int add) {
  if (!x) return;
  if (!(x->flags & (STATS | HISTOGRAM))) x->v = (add ? x->v : 0) + v;
  else x->s = realloc(x->s, (x->n + 1) * sizeof *x->s), x->s[x->n] = v;
  x->n++;
}

static metric *define(msg *m, char *name, int flags) {
  metric *x = get(m, name, flags, 1);
  if (x) x->flags = flags, x->n = x->started = x->nb = 0, x->v = 0;
  return x;
}

static void histogram(msg *m, char *name, int flags, int n, const double *b) {
  metric *x;
  if ((unsigned)n > MAX_BUCKETS) m->err = -1;
  for (int i = 1; i < n && !m->err; i++) if (b[i] <= b[i - 1]) m->err = -2;
  if (m->err) free(name);
  else if ((x = define(m, name, (flags & ~(NUMBER | STATS)) | HISTOGRAM)))
    x->nb = n, memcpy(x->b, b, n * sizeof *b);
}

/* The index of the key, ndim when it is absent */
static int find_dimension(msg *m, const char *k) {
  int i = 0;
  while (k && i < m->ndim && strcmp(m->dim[i][0], k)) i++;
  return i;
}

/* Adds the dimension, or with set replaces the value of an existing key; takes key and value */
static void dimension(msg *m, char *k, char *v, int set) {
  int i = find_dimension(m, k);
  if (!k || !*k || !v) m->err = -4;
  else if (i < m->ndim && !set) m->err = -2;
  else if (i < m->ndim) {
    free(m->dim[i][1]), free(k);
    m->dim[i][1] = v;
    return;
  } else if (m->ndim == MAX_DIMENSIONS) m->err = -1;
  else {
    m->dim[m->ndim][0] = k, m->dim[m->ndim++][1] = v;
    return;
  }
  free(k), free(v);
}

static void set_dest(msg *m, char *addr, long port) {
  if (!addr || !*addr || port < 1 || port > 65535) m->err = -4, free(addr);
  else free(m->dest), m->dest = addr, m->port = port;
}

static void set_path(msg *m, char *path) {
  if (!path || !*path) m->err = -4, free(path);
  else free(m->path), m->path = path;
}

static void set_step(msg *m, long seconds) {
  if (seconds < 1) m->err = -4;
  else m->step = seconds;
}

static int by_value(const void *a, const void *b) {
  double x = *(const double *)a, y = *(const double *)b;
  return (x > y) - (x < y);
}

/* The message as text, one line an item; with a level in flags, only metrics at or above it */
static char *dump(msg *m, int flags) {
  static const char *aggs[] = { "count", "sum", "min", "max", "rate", "first", "last", "avg",
                                "median", "p75", "p95", "p98", "p99" };
  static const int pct[] = { 50, 75, 95, 98, 99 };
  static const char *rrd[] = { "counter", "derive", "absolute" };
  char *text;
  size_t len;
  FILE *f = open_memstream(&text, &len);
  fprintf(f, "application %s\nstep %ld\n", m->app, m->step);
  for (int i = 0; i < m->ndim; i++) fprintf(f, "dimension %s %s\n", m->dim[i][0], m->dim[i][1]);
  for (metric *x = m->metrics; x; x = x->next) {
    int n = x->n, level = x->flags & LEVELS ? x->flags & LEVELS : NORMAL;
    if ((!n && !(x->flags & FORCE)) || level < (flags & LEVELS)) continue;
    fprintf(f, "metric %s", x->name);
    if (x->flags & HISTOGRAM) {
      fprintf(f, " histogram");
      for (int j = 0; j <= x->nb; j++) {
        int c = 0;
        for (int k = 0; k < n; k++)
          c += (j == x->nb || x->s[k] <= x->b[j]) && (j == 0 || x->s[k] > x->b[j - 1]);
        if (j < x->nb) fprintf(f, " %g:%d", x->b[j], c);
        else fprintf(f, " inf:%d", c);
      }
    } else if (x->flags & STATS) {
      int a = x->flags & AGGS ? x->flags & AGGS : COUNT * 0x8f;  /* count sum min max avg */
      double sum = 0, *t = malloc(n * sizeof *t + 1);
      for (int k = 0; k < n; k++) sum += t[k] = x->s[k];
      qsort(t, n, sizeof *t, by_value);
      for (int i = 0; i < 13; i++) {
        if (!(a & COUNT << i)) continue;
        fprintf(f, " %s %g", aggs[i], i == 0 ? n : i == 1 ? sum : i == 4 ? sum / m->step
                : !n ? NAN : i == 2 ? t[0] : i == 3 ? t[n - 1] : i == 5 ? x->s[0]
                : i == 6 ? x->s[n - 1] : i == 7 ? sum / n : t[(pct[i - 8] * n + 99) / 100 - 1]);
      }
      free(t);
    } else fprintf(f, " value %g", n || !(x->flags & COUNTER_NAN) ? x->v : NAN);
    for (int i = 0; i < 3; i++) if (x->flags & COUNTER << i) fprintf(f, " rrd %s", rrd[i]);
    fputc('\n', f);
  }
  fclose(f);
  return text;
}

/* Delivers the dump to the collector and clears the values; unless forced, not more often than
   the max send frequency, keeping the values for the next send */
static int send_msg(msg *m, int force) {
  double t = now();
  char *text, port[8];
  struct addrinfo hints = { .ai_socktype = SOCK_DGRAM }, *ai;
  FILE *f;
  if (!force && t - m->last < m->freq) return m->err = 1;
  text = dump(m, m->flags & LEVELS);
  if (m->flags & MSG) {
    snprintf(port, sizeof port, "%d", m->port);
    if (getaddrinfo(m->dest, port, &hints, &ai)) m->err = -3;
    else {
      int fd = socket(ai->ai_family, SOCK_DGRAM, 0);
      if (fd < 0 || sendto(fd, text, strlen(text), 0, ai->ai_addr, ai->ai_addrlen) < 0) m->err = -3;
      if (fd >= 0) close(fd);
      freeaddrinfo(ai);
    }
  } else if ((f = fopen(m->path, "a"))) fputs(text, f), fclose(f);
  else m->err = -3;
  free(text);
  if (!m->err) clear(m), m->last = t;
  return m->err;
}

#define FLAG(name, value) JNIEXPORT jint J(MON_1##name##_1get)(JNIEnv *env, jclass c) { return value; }
FLAG(MSG_1MASK, SHM | MSG | SHARED)
FLAG(SHM, SHM)
FLAG(MSG, MSG)
FLAG(DEFAULT, SHM)
FLAG(SHARED, SHARED)
FLAG(TYPE_1MASK, NUMBER | STATS | HISTOGRAM)
FLAG(NUMBER, NUMBER)
FLAG(STATS, STATS)
FLAG(HISTOGRAM, HISTOGRAM)
FLAG(AGG_1MASK, AGGS)
FLAG(COUNT, COUNT)
FLAG(SUM, COUNT << 1)
FLAG(MIN, COUNT << 2)
FLAG(MAX, COUNT << 3)
FLAG(RATE, COUNT << 4)
FLAG(FIRST, COUNT << 5)
FLAG(LAST, COUNT << 6)
FLAG(AVG, COUNT << 7)
FLAG(AVERAGE, COUNT << 7)
FLAG(MEDIAN, COUNT << 8)
FLAG(75PCT, COUNT << 9)
FLAG(95PCT, COUNT << 10)
FLAG(98PCT, COUNT << 11)
FLAG(99PCT, COUNT << 12)
FLAG(MASK, LEVELS)
FLAG(DEBUG, DEBUG)
FLAG(NORMAL, NORMAL)
FLAG(HIGH, HIGH)
FLAG(FORCE, FORCE)
FLAG(RRDTOOL_1AGG_1MASK, COUNTER * 7)
FLAG(RRDTOOL_1AGG_1COUNTER, COUNTER)
FLAG(RRDTOOL_1AGG_1DERIVE, COUNTER << 1)
FLAG(RRDTOOL_1AGG_1ABSOLUTE, COUNTER << 2)
FLAG(COUNTER_1NAN, COUNTER_NAN)

JNIEXPORT void J(MonMsg_1_1opaque_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong m) {
  ((MonMsg *)(intptr_t)p)->_opaque = (msg *)(intptr_t)m;
}

JNIEXPORT jlong J(MonMsg_1_1opaque_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return (intptr_t)((MonMsg *)(intptr_t)p)->_opaque;
}

JNIEXPORT jlong J(new_1MonMsg)(JNIEnv *env, jclass c, jstring application, jint flags) {
  char *app = str(env, application), text[300];
  MonMsg *r = malloc(sizeof *r);
  if (!(r->_opaque = create(app, flags))) {
    snprintf(text, sizeof text, "could not create a message for application \"%s\"", app ? app : "null");
    (*env)->ThrowNew(env, (*env)->FindClass(env, "galvovo/yms/mon_metrics/MonMetricsException"), text);
    free(r), r = NULL;
  }
  free(app);
  return (intptr_t)r;
}

JNIEXPORT void J(delete_1MonMsg)(JNIEnv *env, jclass c, jlong p) {
  MonMsg *r = (MonMsg *)(intptr_t)p;
  destroy(r->_opaque), free(r);
}

JNIEXPORT jint J(mon_1static_1init)(JNIEnv *env, jclass c) {
  return 0;
}

JNIEXPORT jint J(mon_1static_1init_1app)(JNIEnv *env, jclass c, jstring application) {
  char *app = str(env, application);
  if (!app || !*app) return free(app), -4;
  free(default_app), default_app = app;
  return 0;
}

JNIEXPORT void J(mon_1static_1finish)(JNIEnv *env, jclass c) {
  free(default_app), default_app = NULL;
}

JNIEXPORT jlong J(mon_1msg_1create)(JNIEnv *env, jclass c, jstring application, jint flags) {
  char *app = str(env, application);
  msg *m = create(app, flags);
  free(app);
  return (intptr_t)m;
}

JNIEXPORT void J(mon_1msg_1free)(JNIEnv *env, jclass c, jlong p) {
  destroy((msg *)(intptr_t)p);
}

JNIEXPORT jint J(mon_1send)(JNIEnv *env, jclass c, jlong p) {
  return send_msg(use(p), 0);
}

JNIEXPORT jint J(mon_1force_1send)(JNIEnv *env, jclass c, jlong p) {
  return send_msg(use(p), 1);
}

JNIEXPORT void J(mon_1increment)(JNIEnv *env, jclass c, jlong p, jstring name, jdouble v, jint flags) {
  put(get(use(p), str(env, name), flags, 1), v, 1);
}

JNIEXPORT void J(mon_1set)(JNIEnv *env, jclass c, jlong p, jstring name, jdouble v, jint flags) {
  put(get(use(p), str(env, name), flags, 1), v, 0);
}

JNIEXPORT void J(mon_1set_1dest)(JNIEnv *env, jclass c, jlong p, jstring addr, jlong port) {
  set_dest(use(p), str(env, addr), port);
}

JNIEXPORT void J(mon_1start)(JNIEnv *env, jclass c, jlong p, jstring name, jint flags) {
  metric *x = get(use(p), str(env, name), flags, 1);
  if (x) x->started = 1, x->t0 = now();
}

/* Adds the milliseconds since the start */
JNIEXPORT void J(mon_1stop)(JNIEnv *env, jclass c, jlong p, jstring name) {
  msg *m = use(p);
  metric *x = get(m, str(env, name), 0, 0);
  if (x && !x->started) m->err = -3;
  else if (x) x->started = 0, put(x, now() - x->t0, 0);
}

JNIEXPORT void J(mon_1define)(JNIEnv *env, jclass c, jlong p, jstring name, jint flags) {
  define(use(p), str(env, name), flags);
}

/* Bounds min_limit, 2 min_limit, 4 min_limit, ... */
JNIEXPORT void J(mon_1define_1histogram)(JNIEnv *env, jclass c, jlong p, jstring name, jint flags,
                                         jdouble min_limit, jint nbuckets) {
  double b[MAX_BUCKETS];
  for (int i = 0; i < nbuckets && i < MAX_BUCKETS; i++) b[i] = i ? 2 * b[i - 1] : min_limit;
  histogram(use(p), str(env, name), flags, nbuckets, b);
}

JNIEXPORT void J(mon_1define_1vhistogram)(JNIEnv *env, jclass c, jlong p, jstring name, jint flags,
                                          jint nsize, jdoubleArray buckets) {
  double b[MAX_BUCKETS];
  if ((unsigned)nsize <= MAX_BUCKETS) (*env)->GetDoubleArrayRegion(env, buckets, 0, nsize, b);
  if (!(*env)->ExceptionCheck(env)) histogram(use(p), str(env, name), flags, nsize, b);
}

JNIEXPORT void J(mon_1add_1dimension)(JNIEnv *env, jclass c, jlong p, jstring key, jstring value) {
  dimension(use(p), str(env, key), str(env, value), 0);
}

JNIEXPORT void J(mon_1remove_1dimension)(JNIEnv *env, jclass c, jlong p, jstring key) {
  msg *m = use(p);
  char *k = str(env, key);
  int i = find_dimension(m, k);
  if (!k || !*k) m->err = -4;
  else if (i == m->ndim) m->err = -3;
  else {
    free(m->dim[i][0]), free(m->dim[i][1]);
    memmove(m->dim[i], m->dim[i + 1], (--m->ndim - i) * sizeof m->dim[i]);
  }
  free(k);
}

JNIEXPORT void J(mon_1reset_1dimensions)(JNIEnv *env, jclass c, jlong p) {
  reset_dimensions(use(p));
}

JNIEXPORT void J(mon_1set_1dimension)(JNIEnv *env, jclass c, jlong p, jstring key, jstring value) {
  dimension(use(p), str(env, key), str(env, value), 1);
}

JNIEXPORT void J(mon_1set_1step)(JNIEnv *env, jclass c, jlong p, jlong seconds) {
  set_step(use(p), seconds);
}

/* Lines "key value"; blank lines and lines starting with # are skipped */
JNIEXPORT void J(mon_1load_1conf)(JNIEnv *env, jclass c, jlong p, jstring file) {
  msg *m = use(p);
  char *name = str(env, file), line[1024], k[64], v[1024];
  FILE *f = name ? fopen(name, "r") : NULL;
  free(name);
  if (!f) {
    m->err = -3;
    return;
  }
  while (!m->err && fgets(line, sizeof line, f)) {
    *v = 0;
    if (sscanf(line, "%63s %1023s", k, v) < 1 || *k == '#') continue;
    if (!strcmp(k, "dest")) set_dest(m, strdup(v), m->port);
    else if (!strcmp(k, "port")) set_dest(m, strdup(m->dest), atol(v));
    else if (!strcmp(k, "path")) set_path(m, strdup(v));
    else if (!strcmp(k, "step")) set_step(m, atol(v));
    else if (!strcmp(k, "max_send_frequency")) m->freq = atol(v);
    else m->err = -4;
  }
  fclose(f);
}

JNIEXPORT void J(mon_1set_1max_1send_1frequency)(JNIEnv *env, jclass c, jlong p, jlong ms) {
  use(p)->freq = ms;
}

/* Clears every metric's values and timers; definitions and dimensions stay */
JNIEXPORT void J(mon_1reset)(JNIEnv *env, jclass c, jlong p) {
  clear(use(p));
}

JNIEXPORT jint J(mon_1set_1path)(JNIEnv *env, jclass c, jlong p, jstring path) {
  msg *m = use(p);
  set_path(m, str(env, path));
  return m->err;
}

JNIEXPORT jstring J(mon_1dump)(JNIEnv *env, jclass c, jlong p, jint flags) {
  char *text = dump(use(p), flags);
  jstring r = (*env)->NewStringUTF(env, text);
  free(text);
  return r;
}

/* The error of the last call on the message: 0 when it succeeded */
JNIEXPORT jint J(mon_1errno)(JNIEnv *env, jclass c, jlong p) {
  return ((msg *)(intptr_t)p)->err;
}
