package com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines real range of values with multiplied step
 */
public class RealMultipliedRange
{

    private double min;

    private double max;

    private double factor;

    /**
     * Requires min < max and factor != 1.
     */
    public RealMultipliedRange(double min, double max, double factor)
    {
        Preconditions.checkArgument( factor != 1, "Factor 1 doesn't make sense in order to create this range" );
        Preconditions.checkArgument( min < max, "Min should be less than max" );
        this.min = min;
        this.max = max;
        this.factor = factor;
    }

    /**
     * Multiplies by factor from min while the value stays at or below max and still grows; e.g. (0.25, 4, 2) gives
     * [0.25, 0.5, 1.0, 2.0, 4.0].
     */
    public List<Double> getRange()
    {
        List<Double> res = new ArrayList<>();
        for ( double i = min; i <= max; i *= factor )
        {
            res.add( i );
            if ( i * factor <= i )
            {
                break;
            }
        }
        return res;
    }
}
