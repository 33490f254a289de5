/*
 * Draws x and y points as a line chart with JFreeChart and writes it as a PNG of the fixed size.
 * Any existing image is deleted and parent directories are created before the chart is built.
 * Every failure comes out as ModelVisualizationException, which the training runner logs rather
 * than rethrows.
 */
package com.dorsadex.ml.statistics.learner.visualizer.impl;

import com.dorsadex.ml.statistics.exception.ModelVisualizationException;
import com.dorsadex.ml.statistics.learner.util.FileHelperUtils;
import com.dorsadex.ml.statistics.learner.visualizer.ModelVisualizer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CommonModelVisualizer implements ModelVisualizer {

    @Override
    public void visualize(String outputImgPath, String chartTitle, double[] xArray, double[] yArray) {
        // Thrown before the try block, so this exception reaches the caller unwrapped.
        if (xArray.length != yArray.length){
            throw new ModelVisualizationException(ModelVisualizationException.Message.POINTS_DIMENSION_MISMATCH.getText());
        }
        try {
            // The old image is removed first, so a later failure leaves no stale chart at that
            // path.
            Files.deleteIfExists(Paths.get(outputImgPath));
            FileHelperUtils.createIntermediateDirectories(outputImgPath);
            XYSeriesCollection dataSet = new XYSeriesCollection();
            // Auto-sort is off and duplicate x values are allowed, so points stay in input order
            // and repeated scores are kept.
            XYSeries xySeries = new XYSeries(SCORE_ACCURACY_SERIES_KEY, false, true);
            for (int i = 0; i < yArray.length; i++) {
                xySeries.add(xArray[i], yArray[i]);
            }
            dataSet.addSeries(xySeries);
            JFreeChart chart = ChartFactory.createXYLineChart(chartTitle, X_AXIS_LABEL, Y_AXIS_LABEL, dataSet);
            BufferedImage image = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2D = image.createGraphics();
            g2D.setRenderingHint(JFreeChart.KEY_SUPPRESS_SHADOW_GENERATION, true);
            Rectangle rectangle = new Rectangle(0, 0, IMG_WIDTH, IMG_HEIGHT);
            chart.draw(g2D, rectangle);
            File outputFile = new File(outputImgPath);
            // The file content comes from this fresh rendering at the fixed size; no rendering
            // info is collected.
            BufferedImage chartImage = chart.createBufferedImage(IMG_WIDTH, IMG_HEIGHT, null);
            ImageIO.write(chartImage, IMG_FILE_FORMAT, outputFile);
        } catch (Exception e) {
            // Any error, including I/O from the steps above, is wrapped with its cause kept.
            throw new ModelVisualizationException(e);
        }
    }
}
