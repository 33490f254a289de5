/*
 * Registers named factories for date, year, month, time, time-range, operation-hours and a
 * letter-digit code pattern, each call returning a new annotator. Month and the code pattern are
 * RE2J regexes defined here; the rest come from dedicated annotator classes.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.nlp.uima.annotator.ner.DateNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.DateNerAnnotator2;
import com.dorsadex.vds.nlp.uima.annotator.ner.OperationHoursNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.TimeNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.TimeRangeNerAnnotator;
import com.dorsadex.vds.nlp.uima.annotator.ner.YearNerAnnotator;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

@ModelConfiguration
public class DateTimeNerAnnotatorConfiguration
{
    public static final String MONTH_NER_ANNOTATOR = "monthNerAnnotator";
    public static final String NUMBER_NER_ANNOTATOR = "numberNerAnnotator";
    public static final String DATE_NER_ANNOTATOR2 = "dateNerAnnotator2";
    public static final String DATE_NER_ANNOTATOR = "dateNerAnnotator";
    public static final String YEAR_NER_ANNOTATOR = "yearNerAnnotator";
    public static final String OPERATION_HOURS_NER_ANNOTATOR = "operationHoursNerAnnotator";
    public static final String TIME_RANGE_NER_ANNOTATOR = "timeRangeNerAnnotator";
    public static final String TIME_NER_ANNOTATOR = "timeNerAnnotator";

    @Named( DATE_NER_ANNOTATOR )
    public Annotator dateNerAnnotator()
    {
        return new DateNerAnnotator( "date" );
    }

    @Named( DATE_NER_ANNOTATOR2 )
    public Annotator dateNerAnnotator2()
    {
        // Emits the same "date" type as dateNerAnnotator, so annotations from either carry one
        // label.
        return new DateNerAnnotator2( "date" );
    }

    @Named( YEAR_NER_ANNOTATOR )
    public Annotator yearNerAnnotator()
    {
        return new YearNerAnnotator( "year" );
    }

    @Named( MONTH_NER_ANNOTATOR )
    public Annotator monthNerAnnotator()
    {
        // Case-insensitive, with English full names first, then Spanish full names, then English
        // abbreviations followed by an optional period. "February" is taken by the first branch,
        // while "Feb." falls to the third, which keeps the dot in the match. The leading \b
        // applies to every branch.
        String REGEX = "(?i)(\\b(((January)|(February)|(March)|(April)|(May)|(June)|(July)|(August)|(September)|(October)" +
                "|(November)|(December))\\b|((Enero)|(Febrero)|(Marzo)|(Abril)|(Mayo)|(Junio)|(Julio)|(Agosto)|(Septiembre)" +
                "|(Octubre)|(Noviembre)|(Diciembre))\\b|(((Jan)|(Feb)|(Mar)|(Apr)|(May)|(June)|(July)|(Aug)|(Sept)|(Oct)|(Nov)|(Dec))\\b\\.?)))";
        return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator( "month", REGEX );
    }

    @Named( NUMBER_NER_ANNOTATOR )
    public Annotator numberNerAnnotator()
    {
        // Group 1 is letter-digit-letter, optional hyphens or spaces, then digit-letter-digit,
        // drawn from restricted letter sets, e.g. "A1B 2C3"; the preceding start, comma or space
        // is matched outside the group.
        String REGEX = "(?:^|,|\\s)([ABCEGHJKLMNPRSTVXY][0-9][ABCEGHJKLMNPRSTVWXYZ][\\-\\s]*[0-9][ABCEGHJKLMNPRSTVWXYZ][0-9])\\b";
        return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator( "number", REGEX );
    }

    @Named( OPERATION_HOURS_NER_ANNOTATOR )
    public Annotator operationHoursNerAnnotators()
    {
        return new OperationHoursNerAnnotator( "operationHours" );
    }


    @Named( TIME_NER_ANNOTATOR )
    public Annotator timeNerAnnotators()
    {
        return new TimeNerAnnotator( "time" );
    }

    @Named( TIME_RANGE_NER_ANNOTATOR )
    public Annotator timeRangeNerAnnotators()
    {
        // The type name uses an underscore, time_range, unlike the camel-case types of the other
        // annotators here.
        return new TimeRangeNerAnnotator( "time_range" );
    }

}
