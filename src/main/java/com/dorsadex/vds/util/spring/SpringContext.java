/*
 * Spring creates this component and calls setApplicationContext, which copies the context into a
 * static field. The static getApplicationContext() then reads that field from anywhere.
 */
package com.dorsadex.vds.util.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the running application context for code that is not itself a Spring bean. Null when no
 * Spring context was started (for example in a stand-alone run).
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // The field is static but written per instance, so if several contexts create this bean
        // the last call wins.
        applicationContext = context;
    }
}
