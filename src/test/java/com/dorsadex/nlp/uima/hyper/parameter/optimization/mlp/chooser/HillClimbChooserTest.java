/*
 * Builds a two-variable parameter space, turns it into chooser variables through
 * MlpParametersConverter and hill-climbs from the minimum parameters with a hand-written score
 * function. Both tests start from the same minimum point. One compares the best result with the
 * start score and with its own stored score, and the other checks that the climb reaches the peak.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Variable;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpace;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.mlp.MlpParametersConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Climbs a two-parameter space whose score peaks at learning rate 0.1 and 3 layers, scoring each
 * point on the experiment parameters the converter builds from it.
 */
public class HillClimbChooserTest {

    private MlpParametersConverter converter;
    private List<Variable> variables;
    private IMlpClassifier scoreFunction;

    @Before
    public void setUp() throws Exception {
        ParameterSpace space = new ParameterSpace("mlp");
        space.add("learningRate", Dimensions.selectOne(0.001, 0.01, 0.1, 1.0));
        space.add("layers", Dimensions.range(1, 4, 1));

        converter = new MlpParametersConverter();
        converter.init(space.getDimensions());
        // This gives one variable per dimension of the space, learningRate and layers, in the
        // order the converter's map yields them.
        variables = new ArrayList<>(converter.getVariables().values());

        scoreFunction = new IMlpClassifier() {
            @Override
            public void train(Collection<Parameters> instances) {
            }

            @Override
            public double classify(Parameters parameters) {
                Map<String, Object> experiment = converter.convert(parameters).getParameters();
                double learningRate = ((Number) experiment.get("learningRate")).doubleValue();
                int layers = ((Number) experiment.get("layers")).intValue();
                // The score is minus the distance of log10(learningRate) from -1, minus the
                // distance of layers from 3. It is never above 0 and reaches 0 only at 0.1 and 3
                // layers; for learning rate 0.01 and 2 layers it is -1 - 1 = -2.
                return -Math.abs(Math.log10(learningRate) + 1) - Math.abs(layers - 3);
            }
        };
    }

    @Test
    public void climbsTowardsTheBetterParameters() throws Exception {
        assertEquals(2, variables.size());

        Parameters start = ChooserUtils.generateMinParameters(variables);
        // At the minimum point, learning rate 0.001 and 1 layer, the score is -2 - 2 = -4.
        double startScore = scoreFunction.classify(start);
        Set<Parameters> results = new HillClimbChooser().setNumOfHillClimbIter(5).choose(start, scoreFunction);

        // results are ordered best first
        Parameters best = results.iterator().next();
        assertTrue(best.getScore() > startScore);
        // The score stored on the best result equals a fresh classify of it, so the chooser keeps
        // the score function's own value.
        assertEquals(best.getScore(), scoreFunction.classify(best), 1e-9);
        for (int i = 0; i < best.getSize(); i++) {
            // Every variable must have moved up from its minimum, so the climb improved both
            // dimensions and not just one.
            assertTrue(best.get(i).getValue().intValue() > start.get(i).getValue().intValue());
        }
    }

    @Test
    public void climbsMoreThanOneStepToThePeak() throws Exception {
        Parameters start = ChooserUtils.generateMinParameters(variables);
        Set<Parameters> results = new HillClimbChooser().setNumOfHillClimbIter(5).choose(start, scoreFunction);

        // the peak, learning rate 0.1 and 3 layers, is two steps from the start
        assertEquals(0, results.iterator().next().getScore(), 1e-9);
    }
}
