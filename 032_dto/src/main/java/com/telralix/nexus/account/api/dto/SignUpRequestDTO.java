package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SignUpRequestDTO object
 */
@XmlType(name = "signUpRequestDTO", namespace = "")
@XmlRootElement(name = "signUpRequest", namespace = "")
public class SignUpRequestDTO
    implements Serializable
{

  /**
   * UserAccountDTO object with information of user account.
   */
  private UserAccountDTO _userAccount;
  /**
   * CaptchaDTO object.
   */
  private CaptchaDTO _captcha;

  /**
   * Returns UserAccountDTO object.
   *
   * @return userAccount UserAccountDTO object
   */
  @XmlElement(name = "userAccount", namespace = "")
  public UserAccountDTO getUserAccount() {
    // The element name comes from the annotation, not from the underscore field, so renaming the
    // field leaves the XML unchanged. This is null when the element is absent.
    return _userAccount;
  }

  /**
   * Sets UserAccountDTO object
   *
   * @param userAccount UserAccountDTO object
   */
  public void setUserAccount(UserAccountDTO userAccount) {
    // Stores the reference as given, so later changes to the passed object show through here.
    this._userAccount = userAccount;
  }

  /**
   * Returns Captcha information
   *
   * @return captcha CaptchaDTO object
   */
  @XmlElement(name = "captcha", namespace = "")
  public CaptchaDTO getCaptcha() {
    return _captcha;
  }

  /**
   * Sets Captcha information
   *
   * @param captcha CaptchaDTO object
   */
  public void setCaptcha(CaptchaDTO captcha) {
    this._captcha = captcha;
  }

}
