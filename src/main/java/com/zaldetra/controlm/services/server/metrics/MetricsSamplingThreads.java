/*
 * Periodically samples server health and load figures and forwards them to the stats sender, as a
 * Spring component started after injection and stopped when the context closes. init schedules six
 * fixed-delay jobs on one shared pool of five daemon threads, or none when measurement is
 * disabled. Each job catches its own exceptions so the scheduler keeps rerunning it. Every failure
 * goes through a per-thread counter that limits error logging until a run on that thread succeeds.
 * ScheduledMetricsContributor beans are sampled in their ordered stream on the same pool.
 */
package com.zaldetra.controlm.services.server.metrics;

import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.thrift.EmServerType;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJetty;
import com.zaldetra.controlm.services.server.configuration.EmbeddedJettyBase;
import com.zaldetra.ctmem.thrift.METRIC_TYPE;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The type Metrics sampling threads.
 */
@Component
public class MetricsSamplingThreads {

    private static final Logger logger = LoggerFactory.getLogger(MetricsSamplingThreads.class);

    private static final int MAX_MSGS = 100;
    /**
     * Initial wait in seconds before the first EM heart-beat and contributor runs; the other four
     * jobs start with zero delay.
     */
    private static final Duration INITIAL_EM_DELAY = Duration.ofSeconds(120);

    /**
     * Keyed by pool thread id rather than by job, so jobs that run on the same thread share one
     * streak. Values stay within 0..MAX_MSGS.
     */
    private final Map<Long, Integer> errorsMap = new ConcurrentHashMap<>(); // error counters per thread
    /**
     * Five threads serve six recurring jobs. With fixed delay, a slow run postpones only its own
     * next run, and other jobs wait only when all five threads are busy.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(5, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true); // sampling threads must not keep the JVM alive
                return t;
            });

    @Autowired
    private MetricsStorage ms;

    @Autowired
    private DogStatsDService dataDog;

    @Autowired
    private ObjectProvider<ScheduledMetricsContributor> metricContributors;

    /**
     * init thread states
     */
    @PostConstruct
    public void init() {
        // When disabled nothing is scheduled, but the pool already exists from the field
        // initializer, and destroy still shuts it down.
        if (!ms.isMeasureMetrics()) {
            logger.info("metrics sampling thread will NOT work");
            return;
        }

        scheduleApiServerIsAliveMetrics();
        scheduleRequestMetrics();
        scheduleQueueMetrics();
        scheduleEmServerHeartBeatMetrics();
        scheduleLoggerMetrics();
        scheduleContributorMetrics();
    }

    /**
     * Stops the sampling threads when the application context closes.
     */
    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts runs in progress and drops pending ones without waiting, so a run
        // may still be finishing when this returns.
        scheduler.shutdownNow();
    }

    private void scheduleApiServerIsAliveMetrics() {
        // Delay in seconds between the end of one run and the start of the next, default 10; the
        // first run starts at once.
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.cycle.is.alive", 10);
        logger.info("is Alive running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                dataDog.sendIsAlive(Metric.IS_ALIVE.name, "");
                zeroedErrors();
            } catch (Exception e) {
                printErrorsIfNeeded(e);
            }
        }, 0, sleepTime, TimeUnit.SECONDS);
    }

    private void scheduleEmServerHeartBeatMetrics() {
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.cycle.em.servers.heart.beat", 10);
        logger.info("EM server response time is running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(() -> {
            // The client is looked up from the context on each cycle and closed when the try block
            // ends, whether the pings succeed or throw.
            try (IClient tclient = AppContext.getBean(IClient.class)) {

                // A failed GSR ping returns -1 from the helper instead of throwing, so the CMS
                // ping below still runs and both values are sent.
                long gsrPing = getEmServerPingTime(EmServerType.GSR, tclient);
                dataDog.sendLongMetric(METRIC_TYPE.DISTRIBUTION, Metric.GSR_PING_TIME.name, gsrPing, "");

                long cmsPing = getEmServerPingTime(EmServerType.CMS, tclient);
                dataDog.sendLongMetric(METRIC_TYPE.DISTRIBUTION, Metric.CMS_PING_TIME.name, cmsPing, "");
                zeroedErrors();
            } catch (Exception e) {
                printErrorsIfNeeded(e);
            }
        }, INITIAL_EM_DELAY.toSeconds(), sleepTime, TimeUnit.SECONDS);
    }

    private long getEmServerPingTime(EmServerType emServer, IClient tclient) {
        logger.trace("get ping time for {}", emServer);
        long response;
        try {
            response = tclient.emServerHeartBeat(emServer);
            logger.trace("ping time for {}:{}", emServer, response);
        } catch (Exception e) {
            // The exception is swallowed here, so a failed ping is logged only as a warning and
            // never reaches the per-thread error counter.
            logger.warn("error pinging em server {}", emServer);
            response = -1; // todo count as error
        }
        return response;
    }

    private void scheduleQueueMetrics() {
        // Shares the aapi.metrics.sampling.cycle property with the request and contributor jobs,
        // so one setting changes all three intervals.
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.cycle", 10);
        logger.info("Waiting Queue and Server.vs.Req metrics are running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(() -> {

            try {

                EmbeddedJettyBase jetty = EmbeddedJetty.getInstance();
                int reqWaitingInQueue = jetty.getServerReqWaitingInQueue();
                dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.REQ_WAITING_IN_QUEUE.name, reqWaitingInQueue, "");

                //delay between metrics generation can cause false values, but the metric is primary for highload.
                int busyThreads = jetty.getServerBusyThreadsCount();
                int parallelReq = ms.getRunningReqInParallel();

                // Busy Jetty threads minus requests running in parallel: 12 busy threads and 8
                // parallel requests send 4. The value is negative when parallel requests exceed
                // busy threads, such as 3 and 5 giving -2.
                int threadsDiff = busyThreads - parallelReq;
                dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.SERVER_THREADS_VS_PARALLEL_REQ.name, threadsDiff, "");
                zeroedErrors();
            } catch (Exception e) {
                printErrorsIfNeeded(e);

            }

        }, 0, sleepTime, TimeUnit.SECONDS);
    }


    //todo Move Parallel Req to tracer


    private void scheduleRequestMetrics() {
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.cycle", 10);
        logger.info("Parallel and Total req metrics are running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(() -> {

            try {
                int parallelReq = ms.getRunningReqInParallel();
                int reqFromLastCall = ms.getAndClearTotalReqFromLastCall();
                logger.trace("total req from last call:{}, current parallel req:{}", reqFromLastCall, parallelReq);

                dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.PARALLEL_REQUESTS.name, parallelReq, "");

                // Reported with COUNT type, while the parallel figure above goes out as a GAUGE
                // snapshot.
                dataDog.sendLongMetric(METRIC_TYPE.COUNT, Metric.TOTAL_REQUESTS.name, reqFromLastCall, "");
                zeroedErrors();
            } catch (Exception e) {
                printErrorsIfNeeded(e);
            }

        }, 0, sleepTime, TimeUnit.SECONDS);
    }

    private void scheduleContributorMetrics() {
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.cycle", 10);
        logger.info("metric contributors running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(
                this::sampleContributors,
                INITIAL_EM_DELAY.toSeconds(),
                sleepTime,
                TimeUnit.SECONDS);
    }

    void sampleContributors() {
        // With no provider injected, the run returns without sampling anything.
        if (metricContributors == null) {
            return;
        }
        // Contributor beans are visited in their ordered-stream order, each inside its own try, so
        // a failing contributor is logged and the rest still sample. With no beans the stream is
        // empty and the run does nothing.
        metricContributors.orderedStream().forEach(
                contributor -> {
                    try {
                        contributor.sample();
                    } catch (Exception e) {
                        printErrorsIfNeeded(e);
                    }
                }
        );
    }

    private void scheduleLoggerMetrics() {
        // Uses its own property, default 30 seconds, separate from the shared sampling cycle.
        int sleepTime = EmbeddedJetty.getIntProperty("aapi.metrics.sampling.log.lvl.change", 30);
        logger.info("logger debug metric is running every: {}sec", sleepTime);
        scheduler.scheduleWithFixedDelay(() -> {

            try {
                String[] loggersInDebug = getLoggersInDebugLevel();

                // Collapses the list to a flag, 0 when no logger is at debug and 1 otherwise; the
                // logger names travel as the tags argument.
                long anyInDebug = (loggersInDebug.length == 0) ? 0 : 1;
                logger.trace("is logger exist in debug:(0 - no, 1- yes): {}", anyInDebug);

                dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.LOGGERS_IN_DEBUG.name, anyInDebug, loggersInDebug);

                // Only these five names are checked. LogManager.getLogger gives each its effective
                // level, so a name counts as debug when debug is inherited from a configured
                // parent.
                String[] specificLoggersInDebug = getSpecificLoggersInDebug(
                        "com.zaldetra.saas",
                        "com.zaldetra.controlm.services.server",
                        "com.zaldetra.controlm.services.server.lang",
                        "com.zaldetra.ctmem.callbackservice",
                        "com.zaldetra.controlm.services.server.metrics");
                logger.trace("specific loggers in debug count: {}", specificLoggersInDebug.length);

                // The gauge value is how many of the five names are at debug, from 0 to 5, with
                // each one tagged as loggerInDebug:name.
                dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.CHECK_LOGGERS_IN_DEBUG.name, specificLoggersInDebug.length, specificLoggersInDebug);

                zeroedErrors();
            } catch (Exception e) {
                printErrorsIfNeeded(e);
            }

        }, 0, sleepTime, TimeUnit.SECONDS);
    }

    private String[] getSpecificLoggersInDebug(String... loggers) {
        return Stream.of(loggers)
                .filter(loggerName -> {
                    org.apache.logging.log4j.Logger l = LogManager.getLogger(loggerName);
                    boolean isDebug = l.isDebugEnabled();
                    logger.trace("logger {} {} in debug mode", loggerName, isDebug ? "is" : "is not");
                    return isDebug;
                })
                .map(loggerName -> "loggerInDebug:" + loggerName)
                .toArray(String[]::new);
    }

    private String[] getLoggersInDebugLevel() {
        // Lists only loggers already created in this context, each tagged as name:1. The cast
        // expects the Log4j core LoggerContext.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        String[] loggersInDebug = ctx.getLoggers().stream()
                .filter(AbstractLogger::isDebugEnabled)
                .map(logger -> logger.getName() + ":1")
                .toArray(String[]::new);
        logger.trace("loggers in debug:{}", List.of(loggersInDebug));
        return loggersInDebug;
    }

    private void zeroedErrors() {
        // A success on this thread resets its streak, so the next failure logs a full stack trace
        // again.
        errorsMap.put(Thread.currentThread().getId(), 0);
    }

    /**
     * Trace of one streak: failure 1 logs with the stack trace, failures 2 to 99 log only the
     * message and streak number, and from 100 on the count stays at MAX_MSGS and nothing is
     * logged. Returns whether a line was written.
     */
    private boolean printErrorsIfNeeded(Exception e) {
        increaseErrorInARow();
        int errorsInARow = getErrorsInARow();

        if (errorsInARow >= MAX_MSGS) {
            return false;
        }

        String threadName = Thread.currentThread().getName();
        if (errorsInARow == 1) {
            logger.error("error in {} thread, will try again in a few seconds", threadName, e);
        } else {
            logger.error("error in {} thread, will try again in a few seconds {} (msg no:{})", threadName, e.getMessage(), errorsInARow);
        }
        return true;
    }

    private void increaseErrorInARow() {
        long threadId = Thread.currentThread().getId();
        errorsMap.compute(threadId, (id, errors) -> {
            int currentErrors = (errors != null) ? errors : 0;
            // Holding the count at MAX_MSGS keeps printErrorsIfNeeded silent for the rest of the
            // streak, however long it lasts.
            return Math.min(currentErrors + 1, MAX_MSGS); // zabráni overflow
        });
    }


    private int getErrorsInARow() {
        // Called right after increaseErrorInARow, so the entry already exists and the default 0
        // only covers a missing key.
        return errorsMap.computeIfAbsent(Thread.currentThread().getId(), id -> 0);
    }

}
