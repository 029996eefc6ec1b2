/*
 * Builds the update storage bean from two optional path properties, falling back to files under
 * the data path. Only when the connected-mode condition matches, it also builds a downloader bean
 * that wires the update source bean to that same storage. Because the downloader takes the storage
 * bean, it writes into the folders that storage resolves.
 */
package com.telteno.common.guts2;

import com.telteno.common.guts2.download.ConnectedModeCondition;
import com.telteno.common.guts2.download.Guts2Downloader;
import com.telteno.common.guts2.download.Guts2UpdatesDownloader;
import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The update storage, by default "${dataPath}/guts2" with the offline update package
 * "${dataPath}/guts2-package.zip", and in connected mode the downloader that fills it from the
 * {@link Guts2UpdatesSource} bean.
 */
@Configuration
public class Guts2Config {

    @Bean
    public Guts2UpdatesStorage guts2UpdatesStorage(@Value("${guts2StoragePath:}") final String storagePath,
                                                   @Value("${guts2PackagePath:}") final String packagePath,
                                                   @Value("${dataPath:.}") final String dataPath) {
        // A blank or unset guts2StoragePath falls back to the guts2 folder under dataPath, which
        // itself defaults to the working directory: with dataPath=/var/app and no storage path,
        // the storage is /var/app/guts2.
        final Path storage = StringUtils.isBlank(storagePath) ? Paths.get(dataPath, "guts2") : Paths.get(storagePath);
        // The offline package uses the same fallback: no guts2PackagePath and dataPath=/var/app
        // gives /var/app/guts2-package.zip.
        final Path updatePackage = StringUtils.isBlank(packagePath) ? Paths.get(dataPath, "guts2-package.zip") : Paths.get(packagePath);
        return new Guts2UpdatesStorage(storage, updatePackage);
    }

    /**
     * Registered only when the isolated-mode system property is not true, so in isolated mode no
     * Guts2Downloader bean is defined and no Guts2UpdatesSource bean is asked for here.
     */
    @Bean
    @Conditional(ConnectedModeCondition.class)
    public Guts2Downloader guts2Downloader(final Guts2UpdatesSource guts2UpdatesSource, final Guts2UpdatesStorage guts2UpdatesStorage) {
        return new Guts2UpdatesDownloader(guts2UpdatesSource, guts2UpdatesStorage);
    }
}
