/*
 * Plain holder of a login and a nullable admin flag, filled from afw_usuario rows.
 */
package com.evsaza.framework.model;

public class Usuario {

	private String login;

	private Boolean isAdmin;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

}
