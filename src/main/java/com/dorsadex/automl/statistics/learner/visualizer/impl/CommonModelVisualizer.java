/*
 * Plots paired score and accuracy values as a single-line chart and writes it as a PNG image at
 * the given path. The two arrays are checked for equal length first. Any old file is then removed
 * and parent directories are created before the chart is built from one series and rendered at the
 * fixed size.
 */
package com.dorsadex.automl.statistics.learner.visualizer.impl;

import com.dorsadex.automl.statistics.exception.ModelVisualizationException;
import com.dorsadex.automl.statistics.learner.util.FileHelperUtils;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizer;
import com.dorsadex.automl.statistics.learner.visualizer.ModelVisualizerConstants;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CommonModelVisualizer implements ModelVisualizer {

    @Override
    public void visualize(String path, String seriesTitle, double[] xAxises, double[] yAxises) {
        // This check runs before the try, so a mismatch is thrown unwrapped and no file is
        // touched; a null array also fails here.
        if (xAxises.length != yAxises.length) {
            throw new ModelVisualizationException(ModelVisualizationException.Message.POINTS_DIMENSION_MISMATCH.getText());
        }

        try {
            Path imageFilePath = Paths.get(path);
            // Deleting first means that a failed render leaves no stale image from an earlier run
            // at this path.
            Files.deleteIfExists(imageFilePath);
            FileHelperUtils.createIntermediateDirectories(path);

            XYSeriesCollection dataset = new XYSeriesCollection();
            // Auto-sort is off and duplicate x values are allowed, so points are drawn in array
            // order and repeated scores all stay; equal-length empty arrays give an empty chart.
            XYSeries series = new XYSeries(ModelVisualizerConstants.SCORE_ACCURACY_SERIES_KEY, false, true);

            for (int i = 0; i < yAxises.length; i++) {
                series.add(xAxises[i], yAxises[i]);
            }
            dataset.addSeries(series);
            JFreeChart chart = ChartFactory.createXYLineChart(
                    seriesTitle,
                    ModelVisualizerConstants.X_AXIS_LABEL,
                    ModelVisualizerConstants.Y_AXIS_LABEL,
                    dataset);

            BufferedImage image = new BufferedImage(ModelVisualizerConstants.IMG_WIDTH, ModelVisualizerConstants.IMG_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2D = image.createGraphics();
            graphics2D.setRenderingHint(
                    JFreeChart.KEY_SUPPRESS_SHADOW_GENERATION, Boolean.TRUE);
            chart.draw(graphics2D, new Rectangle(0, 0, ModelVisualizerConstants.IMG_WIDTH, ModelVisualizerConstants.IMG_HEIGHT));

            File imageFile = new File(path);
            image = chart.createBufferedImage(ModelVisualizerConstants.IMG_WIDTH, ModelVisualizerConstants.IMG_HEIGHT, null);
            ImageIO.write(image, ModelVisualizerConstants.IMG_FILE_FORMAT, imageFile);
        } catch (Exception e) {
            // Any checked or runtime failure inside the try, such as an unwritable path, is
            // wrapped in the visualization exception.
            throw new ModelVisualizationException(e);
        }
    }

}
