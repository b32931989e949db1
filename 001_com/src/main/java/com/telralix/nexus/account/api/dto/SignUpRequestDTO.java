/*
 * Carries a sign-up submission as one signUpRequest document. It holds the new user's account
 * fields and a captcha, each as its own nested element. Both parts are stored as given, with no
 * checks.
 */
package com.telralix.nexus.account.api.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nexus Module Account REST API SignUpRequestDTO object.
 */
@XmlRootElement(name = "signUpRequest", namespace = "")
@XmlType(name = "signUpRequestDTO", namespace = "")
public class SignUpRequestDTO
    implements Serializable
{
  private SignUpUserAccountDTO _userAccount;

  private CaptchaDTO _captcha;

  public SignUpRequestDTO() {
  }

  /**
   * This element carries the inherited user fields along with the password and resource URI
   * fields.
   */
  @XmlElement(name = "userAccount", namespace = "")
  public SignUpUserAccountDTO getUserAccount() {
    return _userAccount;
  }

  public void setUserAccount(SignUpUserAccountDTO userAccount) {
    this._userAccount = userAccount;
  }

  @XmlElement(name = "captcha", namespace = "")
  public CaptchaDTO getCaptcha() {
    return _captcha;
  }

  public void setCaptcha(CaptchaDTO captcha) {
    this._captcha = captcha;
  }
}
