/*
 * Common base for database reactors. It holds the callbacks set through the Reactor interface and
 * provides coalesce and retry as building blocks for subclasses. coalesce reduces elements that
 * share an id to one element picked by the comparator, and retry runs a batch again while its
 * failures are transient. Apart from process and coalesceKeepingGreatest, each registration is
 * chained with andThen, so it adds to earlier handlers, which start as no-ops or as the
 * ReactorMetrics counters.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.lang.Entity;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.function.FunctionUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.google.common.collect.Maps;

import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.TransientDataAccessException;

abstract class DbReactor<E extends Entity<?>> extends AbstractSmartLifecycle implements Reactor<E> {

    protected static final Logger logger = LoggerFactory.getLogger("db.reactor");

    /**
     * Null means no coalescing, and coalesce then returns batches unchanged.
     */
    Comparator<E> coalescingComparator = null;
    /**
     * Has no default and stays null until process is called.
     */
    Consumer<List<E>> processor;
    Consumer<List<E>> doFinally = FunctionUtils.noOpConsumer();
    Consumer<List<E>> onSuccess = FunctionUtils.noOpConsumer();
    BiConsumer<List<E>, Throwable> onError = FunctionUtils.noOpBiConsumer();
    /**
     * The defaults count backpressured and emitted elements, and registered handlers run after
     * these counters.
     */
    BiConsumer<E, Logger> onBackpressure = ReactorMetrics.incBackpressured();
    Consumer<E> onEmission = ReactorMetrics.incEmitted();
    private final String elementDescription;

    DbReactor(final String elementDescription) {
        this.elementDescription = elementDescription;
    }

    @Override
    public void coalesceKeepingGreatest(final Comparator<E> coalescingComparator) {
        // Replaces any earlier comparator rather than chaining onto it.
        this.coalescingComparator = Objects.requireNonNull(coalescingComparator);
    }

    @Override
    public void process(final Consumer<List<E>> processor) {
        this.processor = Objects.requireNonNull(processor);
    }

    @Override
    public void onSuccess(final Consumer<List<E>> onSuccess) {
        this.onSuccess = this.onSuccess.andThen(onSuccess);
    }

    @Override
    public void onError(final BiConsumer<List<E>, Throwable> onError) {
        this.onError = this.onError.andThen(onError);
    }

    @Override
    public void onBackpressure(final BiConsumer<E, Logger> onBackpressure) {
        this.onBackpressure = this.onBackpressure.andThen(onBackpressure);
    }

    @Override
    public void onEmission(final Consumer<E> onEmission) {
        this.onEmission = this.onEmission.andThen(onEmission);
    }

    @Override
    public void doFinally(final Consumer<List<E>> doFinally) {
        this.doFinally = this.doFinally.andThen(doFinally);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    final Function<List<E>, List<E>> coalesce(final Comparator<E> coalescingComparator) {
        return list -> {
            // Single-element batches and a missing comparator skip building the map.
            if (list.size() == 1 || coalescingComparator == null) {
                return list;
            }

            final HashMap<Object, E> latestElements = Maps.newHashMapWithExpectedSize(list.size());
            final List<E> newElements = new ArrayList<>();
            // An array holder lets the merge lambda increase the count, which goes up only when a
            // later element replaces an earlier one.
            final int[] coalesced = {0};
            for (final E e : list) {
                final Object id = e.getId();
                if (id == null) {
                    // elements without an id cannot be coalesced
                    newElements.add(e);
                } else {
                    // For equal ids, the existing element is kept only when the comparator ranks
                    // it strictly greater, so on a tie the later element wins. For example, ids A,
                    // A, B with versions 1, 2, 1, compared by version, leave A v2 and B v1.
                    latestElements.merge(id, e, (existingElement, newElement) -> {
                        if (coalescingComparator.compare(existingElement, newElement) > 0) {
                            return existingElement;
                        } else {
                            coalesced[0]++;
                            return newElement;
                        }
                    });
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Coalesced {} {}",
                        coalesced[0], elementDescription
                );
            }

            // Elements without an id come first in input order, followed by one element per id in
            // HashMap iteration order, so the input order is not kept.
            newElements.addAll(latestElements.values());

            return newElements;
        };
    }

    /**
     * retries is the total number of attempts: with 3, a transient failure on every try calls
     * actual three times and rethrows the third exception. With 0 or less, the loop never runs and
     * actual is never called.
     */
    final Consumer<List<E>> retry(final Consumer<List<E>> actual, final int retries) {
        return list -> {
            // The start time is taken only when debug logging is on, and it is taken before the
            // first try, so the logged time includes any failed tries.
            final long startTime = logger.isDebugEnabled() ? System.nanoTime() : 0;
            int triesLeft = retries;
            while (triesLeft > 0) {
                try {
                    actual.accept(list);

                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "Processed {} {} in {} ns in {} try(ies)",
                                list.size(),
                                elementDescription,
                                StringUtils.formatNumberWithCommas(System.nanoTime() - startTime),
                                retries - triesLeft + 1
                        );
                    }
                    triesLeft = 0; // break cycle on success
                } catch (final Throwable e) {
                    // Transient failures are retried at once with no delay; any other throwable is
                    // logged and rethrown immediately.
                    if (isTransient(e)) {
                        if (--triesLeft == 0) {
                            logger.error(
                                    "Cannot process {} {} after {} tries",
                                    list.size(), elementDescription, retries, e
                            );
                            throw e; // here due to retries exceeded
                        }
                    } else {
                        logger.error(
                                "Cannot process {} {}",
                                list.size(), elementDescription, e
                        );
                        throw e; // here due to not a transient error
                    }
                }
            }
        };
    }

    private boolean isTransient(final Throwable e) {
        // Walks the whole cause chain, so a transient exception wrapped inside another exception
        // still counts as transient.
        return ExceptionUtils.getThrowableList(e).stream()
                .anyMatch(ex -> ex instanceof TransientDataAccessException || ex instanceof SQLTransientException);
    }

    @Override
    public String toString() {
        // The description is capitalised after " reactor" is appended, so "alarms" gives "Alarms
        // reactor".
        return org.apache.commons.lang3.StringUtils.capitalize(elementDescription + " reactor");
    }
}
