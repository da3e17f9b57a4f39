package com.evsaza.framework;

import com.evsaza.framework.model.Usuario;

/**
 * In FrameworkServiceImpl each call opens and closes its own connection, and
 * getAuthenticateParticularUser runs the query text exactly as given, with no bound parameters.
 */
public interface FrameworkService {

	/**
	 * @return el usuario de afw_usuario con ese login, o <code>null</code>
	 */
	Usuario getUsuarioPorLogin(String login);

	/**
	 * @param password SHA-256 en hexadecimal del pwd del usuario seguido del challenge
	 * @return el usuario si la respuesta al challenge es correcta, o <code>null</code>
	 */
	Usuario getUsuarioPorLoginPwd(String login, String password, String challenge, String x);

	/**
	 * @return <code>true</code> si la primera columna de la primera fila de la consulta es verdadera
	 */
	boolean getAuthenticateParticularUser(String query);

}
