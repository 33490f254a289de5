/*
 * Applies one configuration context and component registry to configuration work: resolving
 * ${name} placeholders in file paths, evaluating SpEL conditions with the context as root object,
 * and calling configuration methods reflectively with arguments injected by type. The no-argument
 * constructor leaves both fields null.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public class ExecutionContext {
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private DefaultConfigurationContext configurationContext;
    private DefaultComponentRegistry registry;
    /**
     * Matches any ${...} still left after substitution, taking the shortest possible body.
     */
    private static final Pattern pattern = Pattern.compile("\\$\\{.*?}");

    public ExecutionContext(DefaultConfigurationContext configurationContext, DefaultComponentRegistry registry) {
        this.configurationContext = configurationContext;
        this.registry = registry;
    }

    public ExecutionContext() {

    }

    public String getPathToConfigurationFile(String fixedConfigValue) {
        String pathToConfigurationFile = fixedConfigValue;
        if (pathToConfigurationFile != null) {
            StrSubstitutor strSubstitutor = new StrSubstitutor(configurationContext.getParameters());
            // Each ${name} whose name is a parameter key is replaced by its value: with
            // root=/data, "${root}/model.cfg" becomes "/data/model.cfg".
            pathToConfigurationFile = strSubstitutor.replace(pathToConfigurationFile);

            // A leftover placeholder means its name had no parameter, as in
            // "${missing}/model.cfg", so the path is rejected instead of being used literally; a
            // null path is returned as null.
            if (pattern.matcher(pathToConfigurationFile).find()) {
                throw new IllegalConfigurationException(String.format("Path string %s contains placeholder with unknown parameter. All parameters should be added to configuration context", fixedConfigValue));
            }
        }
        return pathToConfigurationFile;
    }

    public boolean checkExpression(String expression) {
        // A null or empty expression counts as satisfied and yields true.
        if(!StringUtils.isEmpty(expression)) {
            Expression exp = PARSER.parseExpression(expression);
            // The context is the root object, so an expression such as field != null reads
            // getField().
            Object value = exp.getValue(configurationContext);
            // A null result also fails this check.
            if (!(value instanceof Boolean)) {
                throw new IllegalConfigurationException(String.format("Expression %s should return a boolean value, but returned %s", expression, value));
            }

            return (boolean) value;
        }
        return true;
    }

    public DefaultComponentRegistry getRegistry() {
        return registry;
    }

    public Object executeConfigurationMethod(Object configuration, Method method) {
        Object[] parameters;

        Class<?>[] parameterTypes = method.getParameterTypes();
        parameters = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // Each declared parameter must accept the registry or the context; the registry is
            // tried first, so a parameter typed Object receives the registry when one is set.
            parameters[i] = getMethodParameterByParameterType(parameterTypes[i], registry);
            if (parameters[i] == null) {
                throw new IllegalConfigurationException(String.format("Unknown parameter type in %s. Configuration method can accept only ComponentRegistry and ConfigurationContext.", method));
            }
        }

        try {
            // Allows private configuration methods to be called.
            method.setAccessible(true);
            return method.invoke(configuration, parameters);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalConfigurationException(String.format("Cannot execute configuration method: %s", method), e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by the method itself so the real cause is attached.
            throw new IllegalConfigurationException(String.format("Cannot execute configuration method: %s", method), e.getCause());
        }

    }

    private Object getMethodParameterByParameterType(Class parameterType, DefaultComponentRegistry registry) {
        if (registry != null && parameterType.isInstance(registry)) {
            return registry;
        } else if (parameterType.isInstance(configurationContext)) {
            return configurationContext;
        }

        return null;
    }
}
