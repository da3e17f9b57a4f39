package com.evsaza.framework.configuracion;

import com.evsaza.commons.util.lang.ChainedRuntimeException;
import com.evsaza.framework.impl.FrameworkServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VgcConfiguraciones {

	private static VgcConfiguraciones instance = null;

	public static VgcConfiguraciones getInstance() {
		if (instance == null) instance = new VgcConfiguraciones();
		return instance;
	}

	/**
	 * Lee el valor del parámetro en afw_configuracion en cada llamada
	 * 
	 * @return el valor configurado, o <code>valorDefecto</code> si el parámetro no está
	 */
	public String getValor(String parametro, String valorDefecto, Object x) {
		// No caching: each call opens a connection, so a change to afw_configuracion applies on
		// the next read.
		try (Connection con = FrameworkServiceFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT valor FROM afw_configuracion WHERE parametro = ?")) {
			ps.setString(1, parametro);
			ResultSet rs = ps.executeQuery();
			// Only the first row counts; a row whose valor is SQL NULL returns null, not
			// valorDefecto.
			return rs.next() ? rs.getString(1) : valorDefecto;
		} catch (SQLException e) {
			throw new ChainedRuntimeException(e.getMessage(), e);
		}
	}

}
