/*
 * Extends the generic IE configuration with per-field parameter files and a named list of five
 * document processors. Each resource is imported only when its filter matches the field code, so
 * invoice_amount, invoice_date, invoice_taxes and invoice_taxes_amount each get their own
 * parameters.json. The processors each touch a different field, so their effects do not overlap:
 * invoice_amount is re-added, invoice_date normalized, invoice_taxes_amount given attributes,
 * invoice_taxes removed, and a new field added.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.GenericIeHypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.util.Arrays;
import java.util.List;

@ModelConfiguration
@Import(
        configurations = {
                @Import.Configuration(GenericIeHypermodelConfiguration.class)
        },
        resources = {
                @Import.Resource(
                        value = "/hpo-configuration/all-pp/invoice_amount/parameters.json",
                        condition = @Filter(expression = "field.code eq 'invoice_amount'")
                ),
                @Import.Resource(
                        value = "/hpo-configuration/all-pp/invoice_date/parameters.json",
                        condition = @Filter(expression = "field.code eq 'invoice_date'")
                ),
                @Import.Resource(
                        value = "/hpo-configuration/all-pp/invoice_taxes/parameters.json",
                        condition = @Filter(expression = "field.code eq 'invoice_taxes'")
                ),
                @Import.Resource(
                        value = "/hpo-configuration/all-pp/invoice_taxes_amount/parameters.json",
                        condition = @Filter(expression = "field.code eq 'invoice_taxes_amount'")
                )
        }
)
public class AllPostProcessorsModelConfiguration {

    // The name "processors" is the key under which this list is exposed, so renaming it changes
    // which setting the list fills.
    @Named("processors")
    public List<Processor<IeDocument>> getProcessors() {
        // Arrays.asList gives a fixed-size list, and each call builds fresh processor instances.
        return Arrays.asList(
                new ReInsertProcessor(),
                new NormalizerProcessor(),
                new ChangeAttrsProcessor(),
                new RemoveFieldProcessor(),
                new AddFieldProcessor()
        );
    }

}
