/*
 * Fits a small neural network that predicts a Parameters score from its variable values, using
 * DL4J. train turns the scored instances into a feature matrix and a label column, builds and
 * initializes the network, then fits it for a fixed number of epochs. classify encodes one
 * Parameters the same way and reads the single output. The encoding one-hot encodes variables
 * whose max is above 1 and copies other values into one column, and classify depends on the
 * network created by train.
 */
package com.dorsadex.nlp.uima.api.mlp.dl4j;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.mlp.IMlpClassifier;
import com.dorsadex.nlp.uima.util.random.RandomSeed;

import java.util.Collection;

import org.deeplearning4j.nn.api.OptimizationAlgorithm;
import org.deeplearning4j.nn.conf.GradientNormalization;
import org.deeplearning4j.nn.conf.MultiLayerConfiguration;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.layers.DenseLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.deeplearning4j.nn.weights.WeightInit;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.indexing.NDArrayIndex;
import org.nd4j.linalg.lossfunctions.LossFunctions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MlpDl4JClassifier implements IMlpClassifier {

    private static final Logger logger = LoggerFactory.getLogger(MlpDl4JClassifier.class);

    /**
     * Null until train runs; classify reads it and cannot work before train.
     */
    private MultiLayerNetwork network;
    /**
     * Number of full passes over the training data made by trainNN.
     */
    private int numberOfEpochs = 100;

    @Override
    public void train(Collection<Parameters> instances) {
        // countFeatures reads the first instance, so an empty collection is rejected here with a
        // clear message.
        Preconditions.checkArgument(!instances.isEmpty(), "Instances should not be empty");
        var trainingData = prepareDataSet(instances);
        initNN(trainingData);
        trainNN(trainingData);
    }

    @Override
    public double classify(Parameters parameters) {
        // Takes the feature width from the columns of the network's current input, which after
        // training is the training matrix, so the encoding matches the one used for fitting.
        var input = toFeatureArray(parameters, network.getInput().columns());
        // The output layer has one node, so element 0 is the predicted score.
        return network.output(input).getDouble(0);
    }

    /**
     * Builds one feature row and one label per instance, in iteration order; the label is the
     * instance's score. The width comes from the first instance, so every instance must have the
     * same variables in the same order for the columns to line up.
     */
    protected DataSet prepareDataSet(final Collection<Parameters> instances) {
        final int instanceCount = instances.size();
        final int featureCount = countFeatures(instances);
        final var features = Nd4j.create(instanceCount, featureCount);
        final var labels = Nd4j.create(instanceCount, 1);
        int n = 0;
        for (final var params : instances) {
            // Writes the encoded vector into row n of the feature matrix.
            features.put(NDArrayIndex.indexesFor(new int[]{n}), toFeatureArray(params, featureCount));
            labels.putScalar(n, 0, params.getScore());
            n++;
        }
        return new DataSet(features, labels);
    }

    /**
     * Builds a regression network: numInputs inputs, one tanh hidden layer of 10 nodes and one
     * identity output trained on mean squared error. The seed comes from RandomSeed.get() and
     * gradients are clipped per layer.
     */
    protected void initNN(DataSet trainingData) {
        final int numInputs = trainingData.getFeatures().columns();
        final int hiddenNodes = 10;
        final int numOutputs = 1;
        var conf = new NeuralNetConfiguration.Builder()
                .seed(RandomSeed.get())
                .iterations(10)
                .optimizationAlgo(OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT)
                .gradientNormalization(GradientNormalization.ClipL2PerLayer)
                .learningRate(0.8)
                .list()
                .layer(0, new DenseLayer.Builder()
                        .nIn(numInputs)
                        .nOut(hiddenNodes)
                        .weightInit(WeightInit.XAVIER)
                        .activation("tanh")
                        .build())
                .layer(1, new OutputLayer.Builder(LossFunctions.LossFunction.MSE)
                        .weightInit(WeightInit.XAVIER)
                        .activation("identity")
                        .nIn(hiddenNodes)
                        .nOut(numOutputs)
                        .build())
                .backprop(true)
                .build();
        // init() allocates and initializes the weights and must run before fit or output.
        network = new MultiLayerNetwork(conf);
        network.init();
    }

    /**
     * Calls fit on the whole data set numberOfEpochs times, each call running the configured 10
     * iterations, then logs the elapsed time.
     */
    protected void trainNN(DataSet trainingData) {
        var stopwatch = Stopwatch.createStarted();
        for (int j = 0; j < numberOfEpochs; j++) {
            network.fit(trainingData);
        }
        stopwatch.stop();
        logger.info("DL4J train time: {}", stopwatch.toString());
    }

    /**
     * Builds the same two-layer configuration as initNN for the given input count.
     */
    private static MultiLayerConfiguration buildConfiguration(int numInputs) {
        final int numHiddenNodes = 10;
        final int numOutputs = 1;
        return new NeuralNetConfiguration.Builder()
                .seed(RandomSeed.get())
                .iterations(10)
                .optimizationAlgo(OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT)
                .gradientNormalization(GradientNormalization.ClipL2PerLayer)
                .learningRate(0.8)
                .list()
                .layer(0, new DenseLayer.Builder()
                        .nIn(numInputs)
                        .nOut(numHiddenNodes)
                        .weightInit(WeightInit.XAVIER)
                        .activation("tanh")
                        .build())
                .layer(1, new OutputLayer.Builder(LossFunctions.LossFunction.MSE)
                        .weightInit(WeightInit.XAVIER)
                        .activation("identity")
                        .nIn(numHiddenNodes)
                        .nOut(numOutputs)
                        .build())
                .backprop(true)
                .build();
    }

    // variables with max > 1 are one-hot encoded over max + 1 columns, others take a single column
    private static int countFeatures(Collection<Parameters> collection) {
        // Only the first instance is inspected. For example, variables with max 3 and max 1 give 4
        // + 1 = 5 columns.
        return collection.iterator().next().getValues().stream()
                .mapToInt(v -> {
                    var max = v.getVariable().getMax();
                    return max > 1 ? max + 1 : 1;
                })
                .sum();
    }

    /**
     * Walks the values in order, keeping a column offset. With max 3 and value 2, column offset +
     * 2 is set to 1 and the offset moves on by 4. With max 1 and value 1, the value itself goes
     * into a single column. Values are expected to lie between 0 and max so that each stays in its
     * own columns.
     */
    private static INDArray toFeatureArray(Parameters params, int featureCount) {
        // Starts as a zero vector, so one-hot blocks only need their single 1 set.
        var feature = Nd4j.create(featureCount);
        int offset = 0;
        for (int i = 0; i < params.getSize(); i++) {
            var value = params.get(i);
            var max = value.getVariable().getMax();
            if (max > 1) {
                feature.putScalar(offset + value.getValue().intValue(), 1);
                offset += max + 1;
            } else {
                feature.putScalar(offset, value.getValue().intValue());
                offset += 1;
            }
        }
        return feature;
    }
}
