/*
 * Fixed web page addresses for signup, upgrade, FAQ, help, support, the legal pages and password
 * recovery.
 */
package com.dalrera.is;

/**
 * Class for centralized managment of links in inbox storage application.
 *
 */
public class IsLinks {
	
  /**
   * The cfg value here is a literal, not built from IsConfig.ID_CFG, which holds the same value.
   */
  public static final String LINK_SIGNUP = "https://files.example/user/signup.aspx?cfg=3";

	public static final String LINK_UPGRADE = "https://files.example/user/signup2.aspx";

  public static final String LINK_FAQ = "https://files.example/faqs.aspx";

  public static final String LINK_HELP = "https://files.example/support.aspx";

  public static final String LINK_SUPPORT = "https://files.example/user/support.aspx";

	public static final String LINK_PRIVACY_POLICY = "http://files.example/legal/privacy.aspx";
	public static final String LINK_TERMS_OF_USE = "http://files.example/legal/termsofuse.aspx";
	public static final String LINK_FORGOT_PASSWORD = "https://files.example/User/ForgotPassword.aspx";
	
}
