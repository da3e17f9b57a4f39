/*
 * Lazily created singleton that reads the database url once from the framework.properties
 * classpath resource, then hands out service instances and new JDBC connections. The constructor
 * rethrows an IOException from reading the resource as a ChainedRuntimeException. Each
 * getConnection call opens a fresh connection through DriverManager that the caller must close, as
 * every shown caller does with try-with-resources.
 */
package com.evsaza.framework.impl;

import com.evsaza.commons.util.lang.ChainedRuntimeException;
import com.evsaza.framework.FrameworkService;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class FrameworkServiceFactory {

	private static FrameworkServiceFactory instance = null;

	public static FrameworkServiceFactory getInstance() {
		if (instance == null) instance = new FrameworkServiceFactory();
		return instance;
	}

	private String url;

	private FrameworkServiceFactory() {
		Properties propiedades = new Properties();
		try (InputStream entrada = FrameworkServiceFactory.class.getResourceAsStream("/framework.properties")) {
			propiedades.load(entrada);
		} catch (IOException e) {
			throw new ChainedRuntimeException(e.getMessage(), e);
		}
		// url stays null when the property is absent, and every later getConnection call passes
		// that null on.
		url = propiedades.getProperty("url");
	}

	public FrameworkService openFrameworkService() {
		return new FrameworkServiceImpl();
	}

	/**
	 * Abre una conexión a la base de datos del framework, con la url de framework.properties
	 */
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url);
	}

}
