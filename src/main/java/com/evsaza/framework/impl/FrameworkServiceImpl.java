/*
 * Reads users from afw_usuario over a fresh connection per call. Both lookups share getUsuario,
 * which returns null for an unknown login. When verifying, it also returns null unless SHA-256 of
 * the stored pwd followed by the challenge exactly equals the hex string sent. Another method runs
 * a given query and reads its first column as a boolean, and SQL errors become
 * ChainedRuntimeException.
 */
package com.evsaza.framework.impl;

import com.evsaza.commons.util.Password;
import com.evsaza.commons.util.lang.ChainedRuntimeException;
import com.evsaza.framework.FrameworkService;
import com.evsaza.framework.model.Usuario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FrameworkServiceImpl implements FrameworkService {

	public Usuario getUsuarioPorLogin(String login) {
		return getUsuario(login, null, null, false);
	}

	/**
	 * x is not passed on.
	 */
	public Usuario getUsuarioPorLoginPwd(String login, String password, String challenge, String x) {
		return getUsuario(login, password, challenge, true);
	}

	private Usuario getUsuario(String login, String password, String challenge, boolean verificarPwd) {
		try (Connection con = FrameworkServiceFactory.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT pwd, is_admin FROM afw_usuario WHERE login = ?")) {
			ps.setString(1, login);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;
			// Example: with pwd holding sha("clave") and challenge "reto", the caller must send
			// sha(sha("clave") + "reto") in lowercase hex, which is how the tests build it.
			if (verificarPwd && !Password.getSha256(rs.getString("pwd") + challenge).equals(password)) return null;
			Usuario usuario = new Usuario();
			usuario.setLogin(login);
			usuario.setIsAdmin(rs.getBoolean("is_admin"));
			return usuario;
		} catch (SQLException e) {
			throw new ChainedRuntimeException(e.getMessage(), e);
		}
	}

	public boolean getAuthenticateParticularUser(String query) {
		try (Connection con = FrameworkServiceFactory.getInstance().getConnection();
				ResultSet rs = con.createStatement().executeQuery(query)) {
			return rs.next() && rs.getBoolean(1);
		} catch (SQLException e) {
			throw new ChainedRuntimeException(e.getMessage(), e);
		}
	}

}
