/*
 * Base for named Context processors: it keeps an optional bound annotation class and gives
 * subclasses a span test, used to keep selected annotations inside a focus annotation.
 */
package com.dorsadex.vds.nlp.fe.context;

import org.apache.uima.jcas.tcas.Annotation;

public abstract class BaseContext implements Context {
    private final String name;
    private Class<? extends Annotation> boundClass;

    public BaseContext(String name) {
        this(name, null);
    }

    public BaseContext(String name, Class<? extends Annotation> boundClass) {
        this.name = name;
        this.boundClass = boundClass;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<? extends Annotation> getBoundClass() {
        return boundClass;
    }

    public void setBoundClass(Class<? extends Annotation> boundClass) {
        this.boundClass = boundClass;
    }

    /**
     * A null container means no limit, so any annotation counts as contained; otherwise both
     * offsets must lie within the container's begin and end, inclusive.
     */
    protected boolean contains(Annotation container, Annotation contained) {
        return container == null || (contained.getBegin() >= container.getBegin() && contained.getEnd() <= container.getEnd());
    }
}
