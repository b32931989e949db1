/*
 * Holds a user's ID, first name, last name and email as strings for JAXB binding and Java
 * serialization. The sign-up account type extends it, so these four fields also appear in that
 * type's element, and it inherits Serializable from here.
 */
package org.sonatype.nexus.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Account UserAccount object.
 */

@XmlType( name = "userAccount", namespace = "" )
public class UserAccount
    implements Serializable
{
	private String _userId;

	private String _firstName;

	private String _lastName;

	private String _email;

	/**
	 * JAXB needs this no-argument constructor to create the object when reading XML, and the
	 * setters then fill in the fields.
	 */
	public UserAccount()
	{
	}

    @XmlElement( name = "userId", namespace = "" )
	public String getUserId()
	{
		return _userId;
	}

	public void setUserId( String userId )
	{
		this._userId = userId;
	}

    @XmlElement( name = "firstName", namespace = "" )
	public String getFirstName()
	{
		return _firstName;
	}

	public void setFirstName( String firstName )
	{
		this._firstName = firstName;
	}

    @XmlElement( name = "lastName", namespace = "" )
	public String getLastName()
	{
		return _lastName;
	}

	public void setLastName( String lastName )
	{
		this._lastName = lastName;
	}

    @XmlElement( name = "email", namespace = "" )
	public String getEmail()
	{
		return _email;
	}

	public void setEmail( String email )
	{
		this._email = email;
	}
}
