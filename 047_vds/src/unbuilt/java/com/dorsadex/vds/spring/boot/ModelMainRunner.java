/*
 * Runs once the Spring context has started and hands control to the public static main(String[])
 * of the class named by the appClass option. It passes along the full original argument array.
 */
package com.dorsadex.vds.spring.boot;

import java.lang.reflect.Method;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ModelMainRunner implements ApplicationRunner {
    /**
     * Given on the command line as --appClass=<class name>.
     */
    public static final String APP_CLASS = "appClass";

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Required: throwing here fails application startup.
        if (args.containsOption(APP_CLASS)) {
            // Delegates to the static main method of the class named by the appClass option
            String className = args.getOptionValues(APP_CLASS).get(0);
            // If the option repeats, only its first value is used.
            Class<?> applicationClass = Class.forName(className);
            Method mainMethod = applicationClass.getMethod("main", String[].class);
            // The receiver is null because main is static. The cast makes the array a single
            // argument instead of varargs, and it still contains the appClass option itself.
            mainMethod.invoke(null, (Object) args.getSourceArgs());
        } else {
            throw new IllegalArgumentException("Missing required argument " + APP_CLASS);
        }
    }
}
