/*
 * Runnable demo that starts an in-memory LDAP directory on a local port and writes the matching
 * settings and a user into the framework tables. It then prints what ExternalAuthenticator returns
 * for correct and wrong passwords, for a direct directory test and for the query-based path. Its
 * static helpers are reused by the JUnit test: they start the directory, upsert or delete
 * afw_configuracion rows, upsert afw_usuario rows with a hashed password, and encode a password as
 * the login page does. All writes go through FrameworkServiceFactory connections, so
 * framework.properties must point at a database holding these tables.
 */
package com.evsaza.authentication;

import com.evsaza.commons.util.Password;
import com.evsaza.framework.impl.FrameworkServiceFactory;
import com.evsaza.framework.model.Usuario;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

/**
 * Ejemplo: un servidor UnboundID en memoria hace de Active Directory y H2 de base de datos del framework
 */
public class Ejemplo {

	static final String DN = "dc=evsaza,dc=com";

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer directorio = iniciarDirectorio();
		String puerto = String.valueOf(directorio.getListenPort());
		configurar("autenticacion.tipo", "ldap");
		configurar("autenticacion.ldap.servidor", "127.0.0.1");
		configurar("autenticacion.ldap.puerto", puerto);
		configurar("autenticacion.ldap.dn", DN);
		usuario("jperez", "clave", false);

		ExternalAuthenticator autenticador = ExternalAuthenticator.getInstance();
		System.out.println("isActive: " + autenticador.isActive());
		System.out.println("getAuthenticateTipo: " + autenticador.getAuthenticateTipo());
		System.out.println("authenticate (password correcto): " + autenticador.authenticate("jperez", comoPaginaLogin("clave")));
		System.out.println("authenticate (password errado): " + autenticador.authenticate("jperez", comoPaginaLogin("otra")));
		System.out.println("testWindowsActiveDirectory: " + autenticador.testWindowsActiveDirectory("jperez", "clave", "", DN, "127.0.0.1", puerto, ""));

		configurar("autenticacion.queryValidacion", "SELECT COUNT(*) > 0 FROM afw_usuario WHERE login = '{0}'");
		String challenge = "a1b2c3";
		// The response is SHA-256 of the stored hash followed by the challenge, the same value
		// getUsuario recomputes from the pwd column.
		Usuario usuario = autenticador.authenticateParticular("jperez", Password.getSha256(Password.getSha256("clave") + challenge), challenge);
		System.out.println("authenticateParticular: " + (usuario == null ? null : "Usuario " + usuario.getLogin() + ", isAdmin " + usuario.getIsAdmin()));
		directorio.shutDown(true);
	}

	/**
	 * Inicia el directorio en 127.0.0.1 con una persona, jperez, de password "clave"
	 */
	static InMemoryDirectoryServer iniciarDirectorio() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(DN);
		// Port 0 lets the system pick a free port, which main and the test read back with
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer directorio = new InMemoryDirectoryServer(config);
		directorio.add("dn: " + DN, "objectClass: domain", "dc: evsaza");
		directorio.add("dn: cn=jperez," + DN, "objectClass: person", "cn: jperez", "sn: Perez", "userPassword: clave");
		directorio.startListening();
		return directorio;
	}

	/**
	 * Escribe un parámetro en afw_configuracion, o lo borra si el valor es <code>null</code>
	 */
	static void configurar(String parametro, String valor) throws Exception {
		ejecutar(valor == null ? "DELETE FROM afw_configuracion WHERE parametro = ?" : "MERGE INTO afw_configuracion KEY (parametro) VALUES (?, ?)", parametro, valor);
	}

	/**
	 * Escribe un usuario en afw_usuario, con el SHA-256 de su password
	 */
	static void usuario(String login, String password, boolean admin) throws Exception {
		// admin goes into the SQL text as the literal true or false, so only login and the hash
		// are bound parameters.
		ejecutar("MERGE INTO afw_usuario KEY (login) VALUES (?, ?, " + admin + ")", login, Password.getSha256(password));
	}

	private static void ejecutar(String sql, String... valores) throws Exception {
		try (Connection con = FrameworkServiceFactory.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			// Binds as many values as the statement has placeholders; the DELETE form from
			// configurar has one, so its null valor is never read.
			for (int i = 0; i < ps.getParameterMetaData().getParameterCount(); i++) ps.setString(i + 1, valores[i]);
			ps.executeUpdate();
		}
	}

	/**
	 * El password como lo envía la página de login al directorio
	 */
	static String comoPaginaLogin(String password) {
		// Inverse of Password.decriptJavaScript: "clave" becomes the Base64 of its UTF-8 bytes.
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

}
