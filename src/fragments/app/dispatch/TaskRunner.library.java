// Library code that R8 had merged into TaskRunner (now dispatch.UiMessageRunnable): its non-app cases
// and helpers, cut from that class and kept here, out of the build. Not compiled; see README.

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import cache.CacheEntry;


            case 0:
                ((Target) payload).onTypefaceLoaded(
                        (Typeface) argument);
                break;
            case 1: {
                components.LazyProvider lazyProvider = (components.LazyProvider) payload;
                supply.ValueFuture valueFuture = (supply.ValueFuture) argument;
                // This check is made before taking the lock, so a second provide fails without
                // touching the handler.
                if (lazyProvider.delegate != components.LazyProvider.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                supply.ValueHandler valueHandler;
                // Handler and delegate are swapped under the provider's lock, and the callback
                // runs after the lock is released.
                synchronized (lazyProvider) {
                    valueHandler = lazyProvider.handler;
                    lazyProvider.handler = null;
                    lazyProvider.delegate = valueFuture;
                }
                valueHandler.onProvided(valueFuture);
                break;
            }
            case 2:
                addOrDeliver();
                break;
            case 3: {
                threads.ThreadConfig threadConfig = (threads.ThreadConfig) payload;
                // Priority and policy are applied to the thread calling run(), before the wrapped
                // runnable runs on it.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                // With a null policy, the thread keeps whatever StrictMode policy it already had.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) argument).run();
                break;
            }
            case 4: {
                Callable callable = (Callable) payload;
                futures.Completer completer =
                        (threads.PoolCompleter) ((calls.CallableWithCompleter) argument).completer;
                // Any exception from the callable goes to the completer instead of escaping run().
                try {
                    completer.complete(callable.call());
                } catch (Exception e) {
                    completer.fail(e);
                }
                break;
            }
            case 5:
                ((core.SettingsStore) payload).set((String) argument,
                        Boolean.FALSE);
                break;
            case 6:
                updateIfChanged();
                break;
            case 7: {
                reports.UrbHandler urbHandler = (reports.UrbHandler) payload;
                try {
                    ClientHolder clientHolder = urbHandler.clientHolder;
                    events.Priority priority = events.Priority.HIGHEST;
                    transport.SendContext sendContext =
                            ((transport.SendContext) clientHolder.transportContext).withPriority(priority);
                    transport.SendRuntime.getInstance().scheduler.schedule(sendContext, 1);
                } catch (Exception e) {
                    // failures are ignored; the latch is released either way
                }
                ((CountDownLatch) argument).countDown();
                break;
            }

            case 14: {
                Runnable task = (Runnable) argument;
                runners.ScopedRunner scopedRunner = (runners.ScopedRunner) payload;
                try {
                    task.run();
                } finally {
                    scopedRunner.runNext();
                }
                break;
            }
            case 15: {
                int ignored = JobInfoSchedulerService.w;
                ((JobInfoSchedulerService) payload).jobFinished((JobParameters) argument, false);
                break;
            }
            default: {
                Handler mainHandler = Build.VERSION.SDK_INT >= 28
                        ? handlers.AsyncHandlers.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // delay of 5 to 6 seconds
                int delay = new Random().nextInt(Math.max(1000, 1));
                // nextInt(1000) gives 0 to 999, so the total delay is 5000 to 5999 ms.
                mainHandler.postDelayed(new runners.ContextTask((Context) argument, 1), delay + 5000);
                break;
            }
        }
    }

    /**
     * While values is null, futures are queued in pending; after that, each future's value is read
     * at once.
     */
    private final void addOrDeliver() {
        components.PendingResult pendingResult = (components.PendingResult) payload;
        supply.ValueFuture valueFuture = (supply.ValueFuture) argument;
        // The null check and the add happen under one lock, so a future cannot slip between the
        // two lists.
        synchronized (pendingResult) {
            if (pendingResult.values == null) {
                pendingResult.pending.add(valueFuture);
            } else {
                pendingResult.values.add(valueFuture.get());
            }
        }
    }

    private final void updateIfChanged() {
        ConnectionHolder connectionHolder = (ConnectionHolder) payload;
        String nickname = (String) argument;
        CacheEntry cacheEntry = connectionHolder.session.entry;
        // Only the truncated form, with limit 1024, is compared and stored.
        String truncated = text.StringUtils.truncate(nickname, 1024);
        synchronized (cacheEntry.value) {
            // A null value counts as unchanged when the stored reference is also null.
            if (truncated == null) {
                if (((AtomicMarkableReference) cacheEntry.value).getReference() == null) {
                    return;
                }
            } else if (truncated.equals(((AtomicMarkableReference) cacheEntry.value).getReference())) {
                return;
            }
            ((AtomicMarkableReference) cacheEntry.value).set(truncated, true);

        ((executors.ExecutorHolder) cacheEntry.executorHolder).worker.execute(new app.Task(1, cacheEntry));
