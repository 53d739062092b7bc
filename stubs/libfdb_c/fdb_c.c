/*
 * Stand-in for the FoundationDB client library (libfdb_c.so) and the server behind it.
 *
 * No FoundationDB server or client library can be installed on the machines that build and test
 * this project, so this small replacement lets fdb-java, and the Record Layer over it, run for
 * real in one process: it implements the C functions that fdb-java's JNI library calls in the
 * project's runs, with their documented signatures, over one ordered key/value store of byte
 * strings per data file, shared by every database handle of the process and guarded by one lock.
 *
 * - Futures are ready when they are made, but a transaction's versionstamp, ready at its commit;
 *   a callback set on a ready future runs at once.
 * - A transaction buffers its writes (set, clear, clear range, atomic add, versionstamped value)
 *   and its reads (get, get_key, get_range, get_mapped_range) see them unless read-your-writes is
 *   turned off. Commit applies the buffer at once under the lock; there are no conflicts. Reset,
 *   cancel and destroy drop the buffer. Other options are accepted.
 * - Committed data is appended to the file "<cluster file>.data", where the cluster file is the
 *   path given to fdb_create_database, else $FDB_CLUSTER_FILE, else ./fdb.cluster; a later process
 *   that opens the same cluster file reads it back.
 *
 * Build: gcc -shared -fPIC -O2 -Wl,-soname,libfdb_c.so -o libfdb_c.so fdb_c.c -lpthread
 * Load:  java -DFDB_LIBRARY_PATH_FDB_C=<absolute path of libfdb_c.so> ...
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int fdb_error_t;
typedef int fdb_bool_t;

#pragma pack(push, 4)
typedef struct {
  const uint8_t *key;
  int key_length;
  const uint8_t *value;
  int value_length;
} FDBKeyValue;

typedef struct {
  const uint8_t *key;
  int key_length;
} FDBKey;
#pragma pack(pop)

typedef struct {
  FDBKey key;
  fdb_bool_t orEqual;
  int offset;
} FDBKeySelector;

typedef struct {
  FDBKeySelector begin;
  FDBKeySelector end;
  FDBKeyValue *data;
  int m_size, m_capacity;
} FDBGetRangeReqAndResult;

/* The result of a mapped range read: a key and value, and the range it maps to with its data. */
typedef struct {
  FDBKey key;
  FDBKey value;
  FDBGetRangeReqAndResult getRange;
  unsigned char buffer[32];
} FDBMappedKeyValue;

enum {
  ERR_NOT_COMMITTED = 1020,
  ERR_COMMIT_UNKNOWN = 1021,
  ERR_CANCELLED = 1025,
  ERR_OPERATION_CANCELLED = 1101,
  ERR_IO = 1510,
  ERR_NO_COMMIT_VERSION = 2021,
  ERR_INVALID_OPERATION = 2000,
};
enum { OPT_READ_YOUR_WRITES_DISABLE = 51 };
enum { MUTATION_ADD = 2, MUTATION_SET_VERSIONSTAMPED_VALUE = 15 };
enum { PREDICATE_RETRYABLE = 50000, PREDICATE_MAYBE_COMMITTED = 50001, PREDICATE_RETRYABLE_NOT_COMMITTED = 50002 };

/* ---- byte strings and an ordered map of them ---- */

typedef struct {
  uint8_t *p;
  int n;
} bytes;

static bytes bdup(const uint8_t *p, int n) {
  bytes b = {malloc(n > 0 ? n : 1), n};
  if (n > 0) memcpy(b.p, p, n);
  return b;
}

static int bcompare(const uint8_t *a, int an, const uint8_t *b, int bn) {
  int c = memcmp(a, b, an < bn ? an : bn);
  return c ? c : (an > bn) - (an < bn);
}

static const uint8_t END_KEY[] = {0xff};

typedef struct {
  int type;
  bytes param;
} mutation;

/* In a transaction's buffer: the key was set, cleared, or has atomic ops on its stored value. */
enum { W_SET, W_CLEAR, W_OPS };

typedef struct {
  bytes key, val;
  int state;
  mutation *ops;
  int nops;
  /* a versionstamped value gets the commit's versionstamp at this offset; -1 for none */
  int stamp_at;
} entry;

typedef struct {
  entry *e;
  int n, cap;
} kvmap;

/* The first index whose key is >= k, or > k when after is set. */
static int bound(const kvmap *m, const uint8_t *k, int kn, int after) {
  int lo = 0, hi = m->n;
  while (lo < hi) {
    int mid = (lo + hi) / 2, c = bcompare(m->e[mid].key.p, m->e[mid].key.n, k, kn);
    if (c < 0 || (after && c == 0)) lo = mid + 1; else hi = mid;
  }
  return lo;
}

static entry *find(const kvmap *m, const uint8_t *k, int kn) {
  int i = bound(m, k, kn, 0);
  return i < m->n && bcompare(m->e[i].key.p, m->e[i].key.n, k, kn) == 0 ? &m->e[i] : NULL;
}

static void drop_value(entry *e) {
  free(e->val.p);
  e->val.p = NULL;
  e->val.n = 0;
  e->stamp_at = -1;
  for (int i = 0; i < e->nops; i++) free(e->ops[i].param.p);
  free(e->ops);
  e->ops = NULL;
  e->nops = 0;
}

/* The entry of k, made empty when it is new. */
static entry *upsert(kvmap *m, const uint8_t *k, int kn) {
  int i = bound(m, k, kn, 0);
  if (i < m->n && bcompare(m->e[i].key.p, m->e[i].key.n, k, kn) == 0) return &m->e[i];
  if (m->n == m->cap) {
    m->cap = m->cap ? 2 * m->cap : 64;
    m->e = realloc(m->e, m->cap * sizeof(entry));
  }
  memmove(&m->e[i + 1], &m->e[i], (m->n - i) * sizeof(entry));
  m->n++;
  memset(&m->e[i], 0, sizeof(entry));
  m->e[i].key = bdup(k, kn);
  m->e[i].stamp_at = -1;
  return &m->e[i];
}

static void erase(kvmap *m, int from, int to) {
  if (from >= to) return;
  for (int i = from; i < to; i++) {
    drop_value(&m->e[i]);
    free(m->e[i].key.p);
  }
  memmove(&m->e[from], &m->e[to], (m->n - to) * sizeof(entry));
  m->n -= to - from;
}

static void erase_range(kvmap *m, const uint8_t *b, int bn, const uint8_t *e, int en) {
  erase(m, bound(m, b, bn, 0), bound(m, e, en, 0));
}

static void erase_key(kvmap *m, const uint8_t *k, int kn) {
  entry *e = find(m, k, kn);
  if (e) erase(m, (int) (e - m->e), (int) (e - m->e) + 1);
}

static void put(kvmap *m, const uint8_t *k, int kn, bytes v) {
  entry *e = upsert(m, k, kn);
  drop_value(e);
  e->val = v;
  e->state = W_SET;
}

/* Applies an atomic op (add, the one supported) to a value; returns whether a value is present after it. */
static int apply_op(const mutation *op, bytes *val, int present) {
  /* little-endian add, at the length of the operand */
  uint8_t *sum = calloc(op->param.n > 0 ? op->param.n : 1, 1);
  unsigned carry = 0;
  for (int i = 0; i < op->param.n; i++) {
    unsigned s = (present && i < val->n ? val->p[i] : 0) + op->param.p[i] + carry;
    sum[i] = (uint8_t) s;
    carry = s >> 8;
  }
  free(val->p);
  val->p = sum;
  val->n = op->param.n;
  return 1;
}

/* ---- the stores, one per data file ---- */

typedef struct store {
  char *path;
  FILE *log;
  kvmap map;
  int64_t version;
  struct store *next;
} store;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static store *stores;

static int read_bytes(const uint8_t *buf, long len, long *at, bytes *out) {
  int32_t n;
  if (*at + 4 > len) return 0;
  memcpy(&n, buf + *at, 4);
  if (n < 0 || *at + 4 + n > len) return 0;
  out->p = (uint8_t *) buf + *at + 4;
  out->n = n;
  *at += 4 + n;
  return 1;
}

/*
 * Replays the log of a store: records 'S' key value, 'D' key, 'C' begin end, and 'T' version that
 * ends each commit. A commit whose 'T' is missing (a torn write) is not applied.
 */
static void replay(store *s, const uint8_t *buf, long len) {
  long at = 0, done = 0;
  for (int apply = 0; apply < 2; apply++) {
    long limit = apply ? done : len;
    at = 0;
    while (at < limit) {
      uint8_t type = buf[at++];
      bytes a, b;
      if (type == 'T') {
        if (at + 8 > limit) break;
        if (apply) memcpy(&s->version, buf + at, 8);
        at += 8;
        done = at;
      } else if (type == 'S' || type == 'C') {
        if (!read_bytes(buf, limit, &at, &a) || !read_bytes(buf, limit, &at, &b)) break;
        if (apply && type == 'S') put(&s->map, a.p, a.n, bdup(b.p, b.n));
        if (apply && type == 'C') erase_range(&s->map, a.p, a.n, b.p, b.n);
      } else if (type == 'D') {
        if (!read_bytes(buf, limit, &at, &a)) break;
        if (apply) erase_key(&s->map, a.p, a.n);
      } else {
        break;
      }
    }
  }
}

/* The store of a cluster file, opened and read back on first use; called under the lock. */
static store *open_store(const char *cluster_file) {
  char *path = malloc(strlen(cluster_file) + 6);
  sprintf(path, "%s.data", cluster_file);
  for (store *s = stores; s; s = s->next) {
    if (strcmp(s->path, path) == 0) {
      free(path);
      return s;
    }
  }
  store *s = calloc(1, sizeof(store));
  s->path = path;
  s->version = 1;
  FILE *in = fopen(path, "rb");
  if (in) {
    fseek(in, 0, SEEK_END);
    long len = ftell(in);
    uint8_t *buf = malloc(len > 0 ? len : 1);
    rewind(in);
    if (fread(buf, 1, len, in) == (size_t) len) replay(s, buf, len);
    free(buf);
    fclose(in);
  }
  s->log = fopen(path, "ab");
  if (!s->log) {
    free(s->map.e);
    free(path);
    free(s);
    return NULL;
  }
  s->next = stores;
  stores = s;
  return s;
}

/* ---- futures ---- */

struct FDBTransaction;

/*
 * A future; all are ready when made but a transaction's versionstamp, which its commit makes
 * ready (or its reset, cancel or destroy, with an error).
 */
typedef struct FDBFuture {
  int ready;
  void (*callback)(struct FDBFuture *, void *);
  void *callback_parameter;
  struct FDBTransaction *stamp_of;
  fdb_error_t err;
  int64_t i64;
  bytes key;
  fdb_bool_t present;
  bytes value;
  FDBKeyValue *kvs;
  int nkv;
  FDBMappedKeyValue *mkvs;
  int nmkv;
  fdb_bool_t more;
} FDBFuture;

typedef void (*FDBCallback)(FDBFuture *future, void *callback_parameter);

static FDBFuture *future(fdb_error_t err) {
  FDBFuture *f = calloc(1, sizeof(FDBFuture));
  f->err = err;
  f->ready = 1;
  return f;
}

static pthread_cond_t ready_cond = PTHREAD_COND_INITIALIZER;

/* Makes a pending future ready, under the lock; its callback, if any, is for the caller to run. */
static FDBFuture *make_ready(FDBFuture *f, fdb_error_t err) {
  f->err = err;
  f->ready = 1;
  pthread_cond_broadcast(&ready_cond);
  return f->callback ? f : NULL;
}

static void run_callback(FDBFuture *f) {
  if (f) f->callback(f, f->callback_parameter);
}

fdb_error_t fdb_future_block_until_ready(FDBFuture *f) {
  pthread_mutex_lock(&lock);
  while (!f->ready) pthread_cond_wait(&ready_cond, &lock);
  pthread_mutex_unlock(&lock);
  return 0;
}

fdb_bool_t fdb_future_is_ready(FDBFuture *f) {
  pthread_mutex_lock(&lock);
  int ready = f->ready;
  pthread_mutex_unlock(&lock);
  return ready;
}

static void detach_stamp(FDBFuture *f);

void fdb_future_cancel(FDBFuture *f) {
  pthread_mutex_lock(&lock);
  FDBFuture *notify = f->ready ? NULL : make_ready(f, ERR_OPERATION_CANCELLED);
  detach_stamp(f);
  pthread_mutex_unlock(&lock);
  run_callback(notify);
}

void fdb_future_release_memory(FDBFuture *f) {}

fdb_error_t fdb_future_set_callback(FDBFuture *f, FDBCallback callback, void *callback_parameter) {
  pthread_mutex_lock(&lock);
  f->callback = callback;
  f->callback_parameter = callback_parameter;
  int ready = f->ready;
  pthread_mutex_unlock(&lock);
  if (ready) callback(f, callback_parameter);
  return 0;
}

static void free_kvs(FDBKeyValue *kvs, int n) {
  for (int i = 0; i < n; i++) {
    free((void *) kvs[i].key);
    free((void *) kvs[i].value);
  }
  free(kvs);
}

void fdb_future_destroy(FDBFuture *f) {
  pthread_mutex_lock(&lock);
  detach_stamp(f);
  pthread_mutex_unlock(&lock);
  free(f->key.p);
  free(f->value.p);
  free_kvs(f->kvs, f->nkv);
  for (int i = 0; i < f->nmkv; i++) {
    FDBMappedKeyValue *m = &f->mkvs[i];
    free((void *) m->key.key);
    free((void *) m->value.key);
    free((void *) m->getRange.begin.key.key);
    free((void *) m->getRange.end.key.key);
    free_kvs(m->getRange.data, m->getRange.m_size);
  }
  free(f->mkvs);
  free(f);
}

fdb_error_t fdb_future_get_mappedkeyvalue_array(FDBFuture *f, const FDBMappedKeyValue **out_kvm, int *out_count,
                                                fdb_bool_t *out_more) {
  *out_kvm = f->mkvs;
  *out_count = f->nmkv;
  *out_more = f->more;
  return f->err;
}

fdb_error_t fdb_future_get_error(FDBFuture *f) { return f->err; }

fdb_error_t fdb_future_get_int64(FDBFuture *f, int64_t *out) {
  *out = f->i64;
  return f->err;
}

fdb_error_t fdb_future_get_key(FDBFuture *f, const uint8_t **out_key, int *out_key_length) {
  *out_key = f->key.p;
  *out_key_length = f->key.n;
  return f->err;
}

fdb_error_t fdb_future_get_value(FDBFuture *f, fdb_bool_t *out_present, const uint8_t **out_value,
                                 int *out_value_length) {
  *out_present = f->present;
  *out_value = f->value.p;
  *out_value_length = f->value.n;
  return f->err;
}

fdb_error_t fdb_future_get_keyvalue_array(FDBFuture *f, const FDBKeyValue **out_kv, int *out_count,
                                          fdb_bool_t *out_more) {
  *out_kv = f->kvs;
  *out_count = f->nkv;
  *out_more = f->more;
  return f->err;
}

/* ---- errors, API version, network ---- */

const char *fdb_get_error(fdb_error_t code) {
  switch (code) {
    case 0: return "Success";
    case ERR_NOT_COMMITTED: return "Transaction not committed due to conflict with another transaction";
    case ERR_COMMIT_UNKNOWN: return "Transaction may or may not have committed";
    case ERR_CANCELLED: return "Operation aborted because the transaction was cancelled";
    case ERR_OPERATION_CANCELLED: return "Asynchronous operation cancelled";
    case ERR_IO: return "Disk i/o operation failed";
    case ERR_NO_COMMIT_VERSION: return "Transaction is read-only and therefore does not have a commit version";
    case ERR_INVALID_OPERATION: return "Invalid API call";
    default: return "Unknown error";
  }
}

fdb_bool_t fdb_error_predicate(int predicate_test, fdb_error_t code) {
  switch (predicate_test) {
    case PREDICATE_RETRYABLE: return code == ERR_NOT_COMMITTED || code == ERR_COMMIT_UNKNOWN;
    case PREDICATE_MAYBE_COMMITTED: return code == ERR_COMMIT_UNKNOWN;
    case PREDICATE_RETRYABLE_NOT_COMMITTED: return code == ERR_NOT_COMMITTED;
    default: return 0;
  }
}

int fdb_get_max_api_version(void) { return 740; }
fdb_error_t fdb_select_api_version_impl(int runtime_version, int header_version) { return 0; }
fdb_error_t fdb_network_set_option(int option, const uint8_t *value, int value_length) { return 0; }
fdb_error_t fdb_setup_network(void) { return 0; }

static pthread_cond_t network_stopped_cond = PTHREAD_COND_INITIALIZER;
static int network_stopped;
static struct {
  void (*hook)(void *);
  void *param;
} hooks[16];
static int nhooks;

fdb_error_t fdb_add_network_thread_completion_hook(void (*hook)(void *), void *hook_parameter) {
  pthread_mutex_lock(&lock);
  if (nhooks < 16) {
    hooks[nhooks].hook = hook;
    hooks[nhooks++].param = hook_parameter;
  }
  pthread_mutex_unlock(&lock);
  return 0;
}

fdb_error_t fdb_run_network(void) {
  pthread_mutex_lock(&lock);
  while (!network_stopped) pthread_cond_wait(&network_stopped_cond, &lock);
  pthread_mutex_unlock(&lock);
  for (int i = 0; i < nhooks; i++) hooks[i].hook(hooks[i].param);
  return 0;
}

fdb_error_t fdb_stop_network(void) {
  pthread_mutex_lock(&lock);
  network_stopped = 1;
  pthread_cond_broadcast(&network_stopped_cond);
  pthread_mutex_unlock(&lock);
  return 0;
}

/* ---- databases ---- */

typedef struct FDBDatabase {
  store *s;
} FDBDatabase;

fdb_error_t fdb_create_database(const char *cluster_file_path, FDBDatabase **out_database) {
  const char *path = cluster_file_path && *cluster_file_path ? cluster_file_path : getenv("FDB_CLUSTER_FILE");
  pthread_mutex_lock(&lock);
  store *s = open_store(path && *path ? path : "fdb.cluster");
  pthread_mutex_unlock(&lock);
  if (!s) return ERR_IO;
  *out_database = calloc(1, sizeof(FDBDatabase));
  (*out_database)->s = s;
  return 0;
}

void fdb_database_destroy(FDBDatabase *d) { free(d); }
fdb_error_t fdb_database_set_option(FDBDatabase *d, int option, const uint8_t *value, int value_length) { return 0; }

/* ---- transactions ---- */

typedef struct {
  bytes b, e;
} range;

typedef struct FDBTransaction {
  store *s;
  kvmap writes;
  range *clears;
  int nclears;
  int ryw_disabled;
  /* set by cancel, or by a mutation the stand-in does not support: every later call fails with it */
  fdb_error_t failed;
  int64_t read_version;
  int64_t committed_version;
  /* the versionstamp future waiting for the commit */
  FDBFuture *stamp;
} FDBTransaction;

static void detach_stamp(FDBFuture *f) {
  if (f->stamp_of) f->stamp_of->stamp = NULL;
  f->stamp_of = NULL;
}

/* Ends the wait of the transaction's versionstamp future, if any, with an error; under the lock. */
static FDBFuture *fail_stamp(FDBTransaction *t, fdb_error_t err) {
  FDBFuture *f = t->stamp;
  if (!f) return NULL;
  detach_stamp(f);
  return make_ready(f, err);
}

fdb_error_t fdb_database_create_transaction(FDBDatabase *d, FDBTransaction **out_transaction) {
  *out_transaction = calloc(1, sizeof(FDBTransaction));
  (*out_transaction)->s = d->s;
  (*out_transaction)->committed_version = -1;
  return 0;
}

static void drop_writes(FDBTransaction *t) {
  erase(&t->writes, 0, t->writes.n);
  for (int i = 0; i < t->nclears; i++) {
    free(t->clears[i].b.p);
    free(t->clears[i].e.p);
  }
  free(t->clears);
  t->clears = NULL;
  t->nclears = 0;
}

/* Starts the transaction again; options are kept only when an error is being retried. */
static void restart(FDBTransaction *t, int keep_options) {
  drop_writes(t);
  t->failed = 0;
  t->read_version = 0;
  t->committed_version = -1;
  if (!keep_options) t->ryw_disabled = 0;
}

void fdb_transaction_destroy(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  FDBFuture *notify = fail_stamp(t, ERR_CANCELLED);
  drop_writes(t);
  pthread_mutex_unlock(&lock);
  run_callback(notify);
  free(t->writes.e);
  free(t);
}

void fdb_transaction_reset(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  FDBFuture *notify = fail_stamp(t, ERR_CANCELLED);
  restart(t, 0);
  pthread_mutex_unlock(&lock);
  run_callback(notify);
}

void fdb_transaction_cancel(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  FDBFuture *notify = fail_stamp(t, ERR_CANCELLED);
  drop_writes(t);
  t->failed = ERR_CANCELLED;
  pthread_mutex_unlock(&lock);
  run_callback(notify);
}

fdb_error_t fdb_transaction_set_option(FDBTransaction *t, int option, const uint8_t *value, int value_length) {
  if (option == OPT_READ_YOUR_WRITES_DISABLE) t->ryw_disabled = 1;
  return 0;
}

FDBFuture *fdb_transaction_on_error(FDBTransaction *t, fdb_error_t error) {
  if (!fdb_error_predicate(PREDICATE_RETRYABLE, error)) return future(error);
  pthread_mutex_lock(&lock);
  FDBFuture *notify = fail_stamp(t, ERR_CANCELLED);
  restart(t, 1);
  pthread_mutex_unlock(&lock);
  run_callback(notify);
  return future(0);
}

/* A cleared range of the transaction that holds k, or NULL. */
static range *cleared(const FDBTransaction *t, const uint8_t *k, int kn) {
  for (int i = 0; i < t->nclears; i++) {
    range *r = &t->clears[i];
    if (bcompare(r->b.p, r->b.n, k, kn) <= 0 && bcompare(k, kn, r->e.p, r->e.n) < 0) return r;
  }
  return NULL;
}

/* The value that a buffered write leaves at its key: 1 and a copy in *v when present. */
static int written(const FDBTransaction *t, const entry *w, bytes *v) {
  v->p = NULL;
  v->n = 0;
  if (w->state != W_OPS) {
    if (w->state == W_SET) *v = bdup(w->val.p, w->val.n);
    return w->state == W_SET;
  }
  /* atomic ops are buffered as such only on keys outside the cleared ranges */
  entry *b = find(&t->s->map, w->key.p, w->key.n);
  if (b) *v = bdup(b->val.p, b->val.n);
  int present = b != NULL;
  for (int i = 0; i < w->nops; i++) present = apply_op(&w->ops[i], v, present);
  return present;
}

/* The value of k as the transaction sees it: 1 and a copy in *v when present. */
static int view_get(const FDBTransaction *t, const uint8_t *k, int kn, bytes *v) {
  int ryw = !t->ryw_disabled;
  entry *w = ryw ? find(&t->writes, k, kn) : NULL;
  if (w) return written(t, w, v);
  entry *b = ryw && cleared(t, k, kn) ? NULL : find(&t->s->map, k, kn);
  *v = b ? bdup(b->val.p, b->val.n) : (bytes) {NULL, 0};
  return b != NULL;
}

static int present(const FDBTransaction *t, const entry *w) {
  bytes v;
  int p = written(t, w, &v);
  free(v.p);
  return p;
}

/*
 * The nearest key that the transaction sees after k (dir > 0) or before it (dir < 0), k itself
 * when inclusive: 1 and a copy in *out when there is one.
 */
static int view_step(const FDBTransaction *t, const uint8_t *k, int kn, int inclusive, int dir, bytes *out) {
  int ryw = !t->ryw_disabled;
  const kvmap *base = &t->s->map, *writes = &t->writes;
  int fwd = dir > 0;
  int i = fwd ? bound(base, k, kn, !inclusive) : bound(base, k, kn, inclusive) - 1;
  while (ryw && i >= 0 && i < base->n) {
    const bytes *bk = &base->e[i].key;
    range *r = cleared(t, bk->p, bk->n);
    if (r) i = fwd ? bound(base, r->e.p, r->e.n, 0) : bound(base, r->b.p, r->b.n, 0) - 1;
    else if (find(writes, bk->p, bk->n)) i += fwd ? 1 : -1;
    else break;
  }
  int j = !ryw ? -1 : fwd ? bound(writes, k, kn, !inclusive) : bound(writes, k, kn, inclusive) - 1;
  while (j >= 0 && j < writes->n && !present(t, &writes->e[j])) j += fwd ? 1 : -1;
  const bytes *bk = i >= 0 && i < base->n ? &base->e[i].key : NULL;
  const bytes *wk = j >= 0 && j < writes->n ? &writes->e[j].key : NULL;
  const bytes *best = !bk ? wk : !wk ? bk : (bcompare(bk->p, bk->n, wk->p, wk->n) < 0) == fwd ? bk : wk;
  if (!best) return 0;
  *out = bdup(best->p, best->n);
  return 1;
}

/*
 * Resolves a key selector: the last key before k (or at k with or_equal), moved offset keys on;
 * the empty key when that falls before the first key, and \xff past the last.
 */
static bytes resolve(const FDBTransaction *t, const uint8_t *k, int kn, fdb_bool_t or_equal, int offset) {
  bytes cur;
  int have = view_step(t, k, kn, or_equal, -1, &cur);
  for (; offset > 0; offset--) {
    bytes next;
    int found = have ? view_step(t, cur.p, cur.n, 0, 1, &next) : view_step(t, (const uint8_t *) "", 0, 1, 1, &next);
    if (have) free(cur.p);
    if (!found) return bdup(END_KEY, 1);
    cur = next;
    have = 1;
  }
  for (; offset < 0 && have; offset++) {
    bytes prev;
    have = view_step(t, cur.p, cur.n, 0, -1, &prev);
    free(cur.p);
    cur = prev;
  }
  return have ? cur : bdup(NULL, 0);
}

FDBFuture *fdb_transaction_get_read_version(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  if (!t->read_version) t->read_version = t->s->version;
  FDBFuture *f = future(t->failed);
  f->i64 = t->read_version;
  pthread_mutex_unlock(&lock);
  return f;
}

FDBFuture *fdb_transaction_get_versionstamp(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  FDBFuture *f = future(t->failed);
  if (!f->err) {
    FDBFuture *notify = fail_stamp(t, ERR_CANCELLED);
    f->ready = 0;
    f->stamp_of = t;
    t->stamp = f;
    pthread_mutex_unlock(&lock);
    run_callback(notify);
    return f;
  }
  pthread_mutex_unlock(&lock);
  return f;
}

fdb_error_t fdb_transaction_get_committed_version(FDBTransaction *t, int64_t *out_version) {
  *out_version = t->committed_version;
  return 0;
}

FDBFuture *fdb_transaction_get(FDBTransaction *t, const uint8_t *key_name, int key_name_length, fdb_bool_t snapshot) {
  pthread_mutex_lock(&lock);
  FDBFuture *f = future(t->failed);
  if (!f->err) f->present = view_get(t, key_name, key_name_length, &f->value);
  pthread_mutex_unlock(&lock);
  return f;
}

FDBFuture *fdb_transaction_get_key(FDBTransaction *t, const uint8_t *key_name, int key_name_length,
                                   fdb_bool_t or_equal, int offset, fdb_bool_t snapshot) {
  pthread_mutex_lock(&lock);
  FDBFuture *f = future(t->failed);
  if (!f->err) f->key = resolve(t, key_name, key_name_length, or_equal, offset);
  pthread_mutex_unlock(&lock);
  return f;
}

/* The keys and values between two key selectors as the transaction sees them; *more when limit cut them. */
static FDBKeyValue *read_range(const FDBTransaction *t, const uint8_t *begin_key_name, int begin_key_name_length,
                               fdb_bool_t begin_or_equal, int begin_offset, const uint8_t *end_key_name,
                               int end_key_name_length, fdb_bool_t end_or_equal, int end_offset, int limit,
                               fdb_bool_t reverse, int *count, fdb_bool_t *more) {
  bytes b = resolve(t, begin_key_name, begin_key_name_length, begin_or_equal, begin_offset);
  bytes e = resolve(t, end_key_name, end_key_name_length, end_or_equal, end_offset);
  bytes k;
  FDBKeyValue *kvs = NULL;
  int cap = 0;
  *count = 0;
  *more = 0;
  int found = bcompare(b.p, b.n, e.p, e.n) < 0 && (reverse ? view_step(t, e.p, e.n, 0, -1, &k) : view_step(t, b.p, b.n, 1, 1, &k));
  while (found && (reverse ? bcompare(k.p, k.n, b.p, b.n) >= 0 : bcompare(k.p, k.n, e.p, e.n) < 0)) {
    if (limit > 0 && *count == limit) {
      *more = 1;
      break;
    }
    bytes v;
    view_get(t, k.p, k.n, &v);
    if (*count == cap) {
      cap = cap ? 2 * cap : 16;
      kvs = realloc(kvs, cap * sizeof(FDBKeyValue));
    }
    kvs[(*count)++] = (FDBKeyValue) {k.p, k.n, v.p, v.n};
    found = view_step(t, k.p, k.n, 0, reverse ? -1 : 1, &k);
  }
  if (found) free(k.p);
  free(b.p);
  free(e.p);
  return kvs;
}

FDBFuture *fdb_transaction_get_range(FDBTransaction *t, const uint8_t *begin_key_name, int begin_key_name_length,
                                     fdb_bool_t begin_or_equal, int begin_offset, const uint8_t *end_key_name,
                                     int end_key_name_length, fdb_bool_t end_or_equal, int end_offset, int limit,
                                     int target_bytes, int mode, int iteration, fdb_bool_t snapshot,
                                     fdb_bool_t reverse) {
  pthread_mutex_lock(&lock);
  FDBFuture *f = future(t->failed);
  if (!f->err) {
    f->kvs = read_range(t, begin_key_name, begin_key_name_length, begin_or_equal, begin_offset, end_key_name,
                        end_key_name_length, end_or_equal, end_offset, limit, reverse, &f->nkv, &f->more);
  }
  pthread_mutex_unlock(&lock);
  return f;
}

/* The length of the first element of a packed tuple, or -1 when it is not one the stand-in knows. */
static int element_length(const uint8_t *p, int n) {
  if (n < 1) return -1;
  int c = p[0];
  if (c == 0x00 || c == 0x14 || c == 0x26 || c == 0x27) return 1;
  if (c == 0x01 || c == 0x02) {
    for (int i = 1; i < n; i++) {
      if (p[i] == 0x00 && (i + 1 == n || p[i + 1] != 0xff)) return i + 1;
      if (p[i] == 0x00) i++;
    }
    return -1;
  }
  if (c == 0x05) {
    for (int i = 1; i < n;) {
      if (p[i] == 0x00 && (i + 1 == n || p[i + 1] != 0xff)) return i + 1;
      int len = p[i] == 0x00 ? 2 : element_length(p + i, n - i);
      if (len < 0) return -1;
      i += len;
    }
    return -1;
  }
  int len = c > 0x14 && c < 0x1d ? 1 + c - 0x14 : c > 0x0b && c < 0x14 ? 1 + 0x14 - c
          : c == 0x1d && n > 1 ? 2 + p[1] : c == 0x0b && n > 1 ? 2 + (p[1] ^ 0xff)
          : c == 0x20 ? 5 : c == 0x21 ? 9 : c == 0x30 ? 17 : c == 0x32 ? 13 : -1;
  return len <= n ? len : -1;
}

/* The i-th element of a packed tuple: its start, and its length in *len (-1 when there is none). */
static const uint8_t *element(const uint8_t *p, int n, int i, int *len) {
  int at = 0;
  for (*len = element_length(p, n); *len >= 0 && i > 0; i--) {
    at += *len;
    *len = element_length(p + at, n - at);
  }
  return p + at;
}

static void append(bytes *b, const uint8_t *p, int n) {
  b->p = realloc(b->p, b->n + n + 1);
  memcpy(b->p + b->n, p, n);
  b->n += n;
}

/*
 * The range that a mapper maps a key and value to: the mapper is a packed tuple whose elements
 * are kept, but for the strings "{K[i]}" and "{V[i]}", replaced by the i-th element of the key or
 * the value, and a last "{...}", which makes the range every key that starts with the rest.
 * Without it, the range holds the one key. Returns 0 when the mapper does not fit the key.
 */
static int map_range(const uint8_t *mapper, int mapper_length, const FDBKeyValue *kv, bytes *b, bytes *e) {
  bytes out = {malloc(1), 0};
  int prefix = 0;
  for (int at = 0, len; at < mapper_length; at += len) {
    const uint8_t *el = mapper + at;
    len = element_length(el, mapper_length - at);
    char text[24] = "", which;
    int index, end = -1;
    if (len < 0 || prefix) break;
    if (el[0] == 0x02 && len < (int) sizeof text && !memchr(el + 1, 0, len - 2)) memcpy(text, el + 1, len - 2);
    if (strcmp(text, "{...}") == 0) {
      prefix = 1;
    } else if (sscanf(text, "{%c[%d]}%n", &which, &index, &end) == 2 && end == (int) strlen(text) &&
               (which == 'K' || which == 'V')) {
      int n;
      const uint8_t *src = which == 'K' ? element(kv->key, kv->key_length, index, &n)
                                        : element(kv->value, kv->value_length, index, &n);
      if (n < 0) break;
      append(&out, src, n);
    } else {
      append(&out, el, len);
    }
    if (at + len == mapper_length) {
      *b = out;
      *e = bdup(out.p, out.n);
      append(e, (const uint8_t *) "\xff", 1);
      if (prefix) append(b, (const uint8_t *) "", 1); else e->p[e->n - 1] = 0x00;
      return 1;
    }
  }
  free(out.p);
  return 0;
}

/* A range read whose every key and value is mapped to a second range, read with it. */
FDBFuture *fdb_transaction_get_mapped_range(FDBTransaction *t, const uint8_t *begin_key_name,
                                            int begin_key_name_length, fdb_bool_t begin_or_equal, int begin_offset,
                                            const uint8_t *end_key_name, int end_key_name_length,
                                            fdb_bool_t end_or_equal, int end_offset, const uint8_t *mapper_name,
                                            int mapper_name_length, int limit, int target_bytes, int mode,
                                            int iteration, fdb_bool_t snapshot, fdb_bool_t reverse) {
  pthread_mutex_lock(&lock);
  FDBFuture *f = future(t->failed);
  FDBKeyValue *kvs = NULL;
  int n = 0;
  if (!f->err) {
    kvs = read_range(t, begin_key_name, begin_key_name_length, begin_or_equal, begin_offset, end_key_name,
                     end_key_name_length, end_or_equal, end_offset, limit, reverse, &n, &f->more);
    f->mkvs = calloc(n > 0 ? n : 1, sizeof(FDBMappedKeyValue));
  }
  for (int i = 0; i < n; i++) {
    FDBMappedKeyValue *m = &f->mkvs[f->nmkv++];
    m->key = (FDBKey) {kvs[i].key, kvs[i].key_length};
    m->value = (FDBKey) {kvs[i].value, kvs[i].value_length};
    bytes b, e;
    fdb_bool_t more;
    if (f->err || !map_range(mapper_name, mapper_name_length, &kvs[i], &b, &e)) {
      f->err = ERR_INVALID_OPERATION;
      continue;
    }
    m->getRange.begin = (FDBKeySelector) {{b.p, b.n}, 0, 1};
    m->getRange.end = (FDBKeySelector) {{e.p, e.n}, 0, 1};
    m->getRange.data = read_range(t, b.p, b.n, 0, 1, e.p, e.n, 0, 1, 0, 0, &m->getRange.m_size, &more);
    m->getRange.m_capacity = m->getRange.m_size;
  }
  free(kvs);
  pthread_mutex_unlock(&lock);
  return f;
}

void fdb_transaction_set(FDBTransaction *t, const uint8_t *key_name, int key_name_length, const uint8_t *value,
                         int value_length) {
  pthread_mutex_lock(&lock);
  if (!t->failed) put(&t->writes, key_name, key_name_length, bdup(value, value_length));
  pthread_mutex_unlock(&lock);
}

void fdb_transaction_clear(FDBTransaction *t, const uint8_t *key_name, int key_name_length) {
  pthread_mutex_lock(&lock);
  if (!t->failed) {
    entry *w = upsert(&t->writes, key_name, key_name_length);
    drop_value(w);
    w->state = W_CLEAR;
  }
  pthread_mutex_unlock(&lock);
}

void fdb_transaction_clear_range(FDBTransaction *t, const uint8_t *begin_key_name, int begin_key_name_length,
                                 const uint8_t *end_key_name, int end_key_name_length) {
  pthread_mutex_lock(&lock);
  if (!t->failed && bcompare(begin_key_name, begin_key_name_length, end_key_name, end_key_name_length) < 0) {
    erase_range(&t->writes, begin_key_name, begin_key_name_length, end_key_name, end_key_name_length);
    t->clears = realloc(t->clears, (t->nclears + 1) * sizeof(range));
    t->clears[t->nclears++] = (range) {bdup(begin_key_name, begin_key_name_length),
                                       bdup(end_key_name, end_key_name_length)};
  }
  pthread_mutex_unlock(&lock);
}

void fdb_transaction_atomic_op(FDBTransaction *t, const uint8_t *key_name, int key_name_length, const uint8_t *param,
                               int param_length, int operation_type) {
  pthread_mutex_lock(&lock);
  if (!t->failed) {
    if (operation_type == MUTATION_SET_VERSIONSTAMPED_VALUE && param_length >= 4) {
      /* the last 4 bytes hold the little-endian offset of the 10-byte versionstamp to fill in */
      int32_t at;
      memcpy(&at, param + param_length - 4, 4);
      put(&t->writes, key_name, key_name_length, bdup(param, param_length - 4));
      find(&t->writes, key_name, key_name_length)->stamp_at = at;
      pthread_mutex_unlock(&lock);
      return;
    }
    mutation op = {operation_type, bdup(param, param_length)};
    if (operation_type != MUTATION_ADD) {
      fprintf(stderr, "libfdb_c stand-in: atomic operation %d is not supported\n", operation_type);
      t->failed = ERR_INVALID_OPERATION;
      free(op.param.p);
      pthread_mutex_unlock(&lock);
      return;
    }
    entry *w = find(&t->writes, key_name, key_name_length);
    if (!w) {
      w = upsert(&t->writes, key_name, key_name_length);
      w->state = cleared(t, key_name, key_name_length) ? W_CLEAR : W_OPS;
    }
    if (w->state == W_OPS) {
      w->ops = realloc(w->ops, (w->nops + 1) * sizeof(mutation));
      w->ops[w->nops++] = op;
    } else {
      w->state = apply_op(&op, &w->val, w->state == W_SET) ? W_SET : W_CLEAR;
      free(op.param.p);
    }
  }
  pthread_mutex_unlock(&lock);
}

/* Accepted: the stand-in has no conflicts. */
fdb_error_t fdb_transaction_add_conflict_range(FDBTransaction *t, const uint8_t *begin_key_name,
                                               int begin_key_name_length, const uint8_t *end_key_name,
                                               int end_key_name_length, int type) {
  return 0;
}

static void log_bytes(FILE *log, const uint8_t *p, int n) {
  int32_t len = n;
  fwrite(&len, 4, 1, log);
  fwrite(p, 1, n, log);
}

/* A versionstamp: the commit version, big-endian, then the batch order 0. */
static void put_versionstamp(uint8_t *at, int64_t version) {
  for (int b = 0; b < 10; b++) at[b] = b < 8 ? (uint8_t) (version >> (56 - 8 * b)) : 0;
}

FDBFuture *fdb_transaction_commit(FDBTransaction *t) {
  pthread_mutex_lock(&lock);
  if (t->failed) {
    pthread_mutex_unlock(&lock);
    return future(t->failed);
  }
  store *s = t->s;
  int64_t version = s->version + 1;
  for (int i = 0; i < t->nclears; i++) {
    range *r = &t->clears[i];
    erase_range(&s->map, r->b.p, r->b.n, r->e.p, r->e.n);
    fputc('C', s->log);
    log_bytes(s->log, r->b.p, r->b.n);
    log_bytes(s->log, r->e.p, r->e.n);
  }
  for (int i = 0; i < t->writes.n; i++) {
    entry *w = &t->writes.e[i];
    bytes v;
    if (written(t, w, &v)) {
      if (w->stamp_at >= 0 && w->stamp_at + 10 <= v.n) put_versionstamp(v.p + w->stamp_at, version);
      fputc('S', s->log);
      log_bytes(s->log, w->key.p, w->key.n);
      log_bytes(s->log, v.p, v.n);
      put(&s->map, w->key.p, w->key.n, v);
    } else {
      free(v.p);
      erase_key(&s->map, w->key.p, w->key.n);
      fputc('D', s->log);
      log_bytes(s->log, w->key.p, w->key.n);
    }
  }
  FDBFuture *notify = NULL, *stamp = t->stamp;
  if (!t->nclears && !t->writes.n) {
    notify = fail_stamp(t, ERR_NO_COMMIT_VERSION);
  } else {
    t->committed_version = s->version = version;
    fputc('T', s->log);
    fwrite(&version, 8, 1, s->log);
    fflush(s->log);
    if (stamp) {
      stamp->key = (bytes) {malloc(10), 10};
      put_versionstamp(stamp->key.p, version);
      detach_stamp(stamp);
      notify = make_ready(stamp, 0);
    }
  }
  drop_writes(t);
  pthread_mutex_unlock(&lock);
  run_callback(notify);
  return future(0);
}
