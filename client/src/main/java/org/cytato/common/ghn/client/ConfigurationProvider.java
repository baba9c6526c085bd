/*
 * Locates the container configuration and hands it to ConfigurationBinder. A file named by the
 * configuration system property takes precedence. The classpath resource is looked up through the
 * context class loader only when that property is unset or empty. The chosen stream is closed once
 * binding returns or fails.
 */
package org.cytato.common.ghn.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides client container configuration
 * 
 */
public class ConfigurationProvider {

	private static Logger log = LoggerFactory.getLogger(ConfigurationProvider.class);

	private ConfigurationBinder binder = new ConfigurationBinder();

	ContainerConfiguration provide() throws RuntimeException {

		InputStream stream = provideFromProperty();

		if (stream == null)
			stream = provideFromClasspath();

		// Reached only when the property is unset or empty and the resource is absent. A property
		// naming a missing file fails earlier, in provideFromProperty, without falling back to the
		// classpath.
		if (stream == null)
			throw new RuntimeException("cannot find client container configuration");

		try (InputStream in = stream) {
			return binder.bind(in);
		} catch (IOException e) {
			throw new RuntimeException("cannot close client container configuration", e);
		}

	}

	InputStream provideFromProperty() throws RuntimeException {

		String property = System.getProperty(Constants.configuration_property);

		if (property == null || property.isEmpty()) {
			log.info("property {} is not set", Constants.configuration_property);
			return null;
		}

		try {
			return new FileInputStream(property);
		} catch (IOException e) {
			throw new RuntimeException("invalid configuration location ", e);
		}

	}

	InputStream provideFromClasspath() {

		log.info("looking for {} in classpath", Constants.configuration_file);

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader.getResourceAsStream(Constants.configuration_file);

	}
}
