/*
 * On Spring Boot startup, either hands control to the static main of a class named by the appClass
 * option, passing it the original command line, or logs and returns so the application keeps
 * running as a worker.
 */
package com.dorsadex.vds.spring.boot;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ModelMainRunner implements ApplicationRunner {

    private static final Logger logger = LoggerFactory.getLogger(ModelMainRunner.class);

    public static final String APP_CLASS = "appClass";

    @Override
    public void run(ApplicationArguments args) throws Exception {
        if (args.containsOption(APP_CLASS)) {
            // Only the first value is used if the option is repeated.
            final String appClassName = args.getOptionValues(APP_CLASS).get(0);
            final Class<?> appClass = Class.forName(appClassName);
            // getMethod finds only a public main(String[]); a missing class or method throws out
            // of run.
            final Method mainMethod = appClass.getMethod("main", String[].class);
            // The null receiver suits a static main, and wrapping the array in Object[] keeps it
            // one argument instead of varargs spreading; the raw arguments still include the
            // appClass option.
            mainMethod.invoke(null, new Object[]{args.getSourceArgs()});
        } else {
            logger.info("appClass not present in parameters. Will run in worker mode.");
        }
    }
}
