/*
 * Lazily reads the Groovy shell held by the scraper's groovy script engine, and that shell's
 * binding, from private fields by reflection. Each one is cached in an Optional. The binding
 * lookup goes through getGroovyShell, so reading the binding first also fetches and caches the
 * shell.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.recorder;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.lang.reflect.Field;
import java.util.Optional;

import org.springframework.util.ReflectionUtils;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.scripting.GroovyScriptEngine;

class ScraperFieldAccess {

    private final Scraper scraper;
    private Optional<GroovyShell> groovyShell = Optional.empty();
    private Optional<Binding> groovyBinding = Optional.empty();

    public ScraperFieldAccess(Scraper scraper) {
        this.scraper = scraper;
    }

    public GroovyShell getGroovyShell() {
        // orElseGet runs the lookup only while the cache is empty. A null field value leaves it
        // empty, so the reflective lookup repeats on later calls.
        return this.groovyShell.orElseGet(this::getAndCacheGroovyShell);
    }

    public Binding getGroovyBinding() {
        return this.groovyBinding.orElseGet(this::getAndCacheBinding);
    }

    private GroovyShell getAndCacheGroovyShell() {
        Field shellField = ReflectionUtils.findField(GroovyScriptEngine.class, "shell");            // private field, read via reflection
        shellField.setAccessible(true);
        GroovyShell shell = (GroovyShell) ReflectionUtils.getField(shellField, this.scraper.getScriptEngine("groovy"));
        this.groovyShell = Optional.ofNullable(shell);
        return shell;
    }

    private Binding getAndCacheBinding() {
        Field bindingField = ReflectionUtils.findField(GroovyShell.class, "context");        // private field, read via reflection
        bindingField.setAccessible(true);
        Binding binding = (Binding) ReflectionUtils.getField(bindingField, this.getGroovyShell());
        this.groovyBinding = Optional.ofNullable(binding);
        return binding;
    }

}
