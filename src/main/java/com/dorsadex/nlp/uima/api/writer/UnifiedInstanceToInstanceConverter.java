package com.dorsadex.nlp.uima.api.writer;

import com.dorsadex.mlbridge.instance.Instance;
import com.dorsadex.nlp.uima.api.UnifiedConstants;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Данный класс предназначен для превращения строки из unified файла (см. {@link UnifiedEncodedDataWriter}
 * в {@link Instance}. outcome и вектор признаков можно использовать для обучения модели.
 * Unified файл обучения содержит набор строк, в каждой строке сериализованный в виде json {@link UnifiedInstance}
 */
public class UnifiedInstanceToInstanceConverter implements UnifiedInstanceConverter<Instance<String>> {

    private static Logger logger = LoggerFactory.getLogger(UnifiedInstanceToInstanceConverter.class);

    private Predicate<UnifiedFeature> featureFilter;

    public UnifiedInstanceToInstanceConverter() {
    }

    public UnifiedInstanceToInstanceConverter(Predicate<UnifiedFeature> featureFilter) {
        this.featureFilter = featureFilter;
    }

    /**
     * Читает strInstance из unified файла и формирует на его основе Instance, который впоследствии
     * можно использовать для обучения. в случае пустой строчки вернется пустой Optional.
     *
     * @param strInstance  строка из файла обучения
     * @return   объект Instance<String> с outcome String и features List<Feature>, помещенный в Optional.
     */
    public Optional<Instance<String>> convert(String strInstance){
        // Blank lines give an empty Optional with a warning. The separator line written after
        // write(List) is not blank: it yields an instance with outcome "" and no features.
        if (StringUtils.isNotBlank(strInstance)) {
            UnifiedInstance unifiedInstance = UnifiedFeatureGsonFieldNamePolicy.GSON.fromJson(strInstance,
                    UnifiedConstants.TYPE_UNIFIED_INSTANCE);
            if (Boolean.TRUE.equals(unifiedInstance.getSkipOnTrain())){     // skipOnTrain поле. если true, то пропускаем данный инстанс
                // A skipped line also returns an empty Optional, so callers cannot tell it apart
                // from a blank one.
                return Optional.empty();
            }
            String outcome = unifiedInstance.getOutcome();
            // Every non-blank line must carry "fs"; without it getFeatures() is null and this
            // throws.
            Stream<UnifiedFeature> features = unifiedInstance.getFeatures().stream();
            // Without a filter every feature is kept.
            if (featureFilter != null) {
                features = features.filter(featureFilter);
            }
            // конвертируем UnifiedFeature в Feature
            List<Feature> fts= features.map(f -> (Feature) f).collect(Collectors.toList());
            return Optional.of(new Instance<>(outcome,fts));
        }
        logger.warn("Not found features : {}", strInstance);
        return Optional.empty();
    }

    /**
     * The document id plays no part in the conversion.
     */
    @Override
    public Optional<Instance<String>> convert(String strInstance, String documentId) {
        return convert(strInstance);
    }
}
