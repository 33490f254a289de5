package com.dorsadex.utils.spreadsheet.export;

import com.dorsadex.utils.spreadsheet.export.cell.BaseICellToStringConverter;
import com.dorsadex.utils.spreadsheet.export.cell.GetFieldValue;
import com.dorsadex.utils.spreadsheet.export.cell.ICellFieldValue;
import com.dorsadex.utils.spreadsheet.export.cell.ICellToStringConverter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Comparator;

/**
 * Provides Excel export parameters.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface ExcelSheet {

    /**
     * Name of the sheet.
     */
    String name() default ""; // default empty -> using name specified in convertor

    /**
     * Not required columns.
     */
    DataColumn[] columns() default {};


    /**
     * Representation of column headers and field names from source classes.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({})
    @interface DataColumn {

        /**
         * Source of values for column
         */
        Source valueSource() default Source.FIELD;

        /**
         * The name of the field to display.
         */
        String fieldName() default "";

        /**
         * Class responsible for getting the field data, default: 'GetFieldValue' - uses reflection api.
         */
        Class<? extends ICellFieldValue> valueFunction() default GetFieldValue.class;

        /**
         * Order of columns. By default - 0.
         */
        int columnOrder() default 0;

        /**
         * Column label in the table, required.
         */
        String headerName();

        /**
         * Class responsible for converting read data to string, default: 'BaseICellToStringConverter' - simple toString.
         */
        Class<? extends ICellToStringConverter> valueConverter() default BaseICellToStringConverter.class;


        // DataColumn has an empty @Target, so it can only appear inside columns(). This comparator
        // sorts columns ascending by columnOrder. Integer.compare avoids the overflow that
        // subtraction could cause. Equal orders compare as 0, so a stable sort keeps them in
        // declaration order.
        class DefaultComparator implements Comparator<DataColumn> {

            @Override
            public int compare(DataColumn columnAnnotation1, DataColumn columnAnnotation2) {
                return Integer.compare(columnAnnotation1.columnOrder(), columnAnnotation2.columnOrder());
            }

        }

        enum Source {
            FIELD,// default
            CALCULATED// its user responsibility to calculate data by adding getter with same name to data input object
        }
    }
}
