/*
 * Returns the outcome of a login as a user name and a session token, both strings under JSON keys
 * of the same names. Fluent setters return this, so a result can be built in one chained
 * expression. equals, hashCode and toString use both fields.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Result of a successful login
 */
@Validated
@NotUndefined
public class LoginResult   {
  @JsonProperty("username")
  private String username = null;

  /**
   * The token text is stored exactly as given, and this class does not create, check or expire it.
   */
  @JsonProperty("token")
  private String token = null;

  public LoginResult username(String username) {
    this.username = username;
    return this;
  }

  /**
   * Logged in user
   * @return username
  */
  @ApiModelProperty(value = "Logged in user")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * For example, new LoginResult().username(u).token(t) builds a filled result in one expression.
   */
  public LoginResult token(String token) {
    this.token = token;
    return this;
  }

  /**
   * Session token to send as Bearer authorization
   * @return token
  */
  @ApiModelProperty(value = "Session token to send as Bearer authorization")
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Only objects of exactly this runtime class can be equal, so null and subclasses give false.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LoginResult loginResult = (LoginResult) o;
    return Objects.equals(this.username, loginResult.username) &&
        Objects.equals(this.token, loginResult.token);
  }

  @Override
  public int hashCode() {
    // Hashes both fields in order, so two results for the same user with different tokens are
    // unequal and usually hash apart.
    return Objects.hash(username, token);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoginResult {\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
    sb.append("    token: ").append(toIndentedString(token)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
