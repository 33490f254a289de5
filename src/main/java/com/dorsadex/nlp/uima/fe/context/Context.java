/*
 * Runs an ordered chain of operations over a document, starting from a single context element
 * paired with "F". Each operation takes the element-to-strings multimap from the previous one and
 * returns a new one, and the last result is cast to the output element type. Operations are added
 * through the Builder in call order.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Context<I extends Element, O extends Element> {

    private final List<Operation> operations = new ArrayList<>();

    public Context() {
    }

    private Context(Builder builder) {
        this();
        // The builder's list is copied, so later builder calls do not change a built context.
        operations.addAll(builder.operations);
    }

    public List<Operation> getOperations() {
        return Collections.unmodifiableList(operations);
    }


    public ListMultimap<O, String> execute(Document document, I contextElement) {
        ListMultimap<Element, String> result = ArrayListMultimap.create();
        result.put(contextElement, "F");


        for (Operation currentOperation : operations) {
            // The raw call is unchecked, so each operation's output element type must suit the next
            // operation's input; a mismatch shows up only at runtime.
            result = currentOperation.apply(document, result);
        }

        // With no operations the result is the seed multimap itself, holding only the context
        // element.
        return (ListMultimap<O, String>) (ListMultimap) result;
    }

    public static class Builder {
        private List<Operation> operations = new ArrayList<>();

        public Builder operation(Operation operation) {
            this.operations.add(operation);
            return this;
        }

        public Context build() {
            return new Context(this);
        }
    }


}
