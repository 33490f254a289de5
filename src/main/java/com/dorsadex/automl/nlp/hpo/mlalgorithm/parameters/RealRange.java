package com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines real range of values with specified step.
 */
public class RealRange
{

    private double min;

    private double max;

    private double step;

    /**
     * Requires step > 0 and min < max.
     */
    public RealRange(double min, double max, double step)
    {
        Preconditions.checkArgument( step > 0, "Step should be greater than 0" );
        Preconditions.checkArgument( min < max, "Min should be less than max" );
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * @return provides list of all values which are included in given range
     */
    public List<Double> getRange()
    {
        List<Double> res = new ArrayList<>();
        // Each value is the previous one plus step, so max is included only when the running sum
        // lands on it exactly; e.g. (0, 1, 0.25) gives [0.0, 0.25, 0.5, 0.75, 1.0].
        for ( double i = min; i <= max; i += step )
        {
            res.add( i );
        }
        return res;
    }
}
