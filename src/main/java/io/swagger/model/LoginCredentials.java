/*
 * Carries a user name and a password as JSON-mapped strings, with fluent and plain setters and
 * getters. equals and hashCode compare both fields, but toString never shows the password and
 * writes a fixed mask in its place.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * User name and password of a login
 */
@Validated
@NotUndefined
public class LoginCredentials   {
  @JsonProperty("username")
  private String username = null;

  /**
   * The getter and the JSON mapping return the stored text, and only toString hides it.
   */
  @JsonProperty("password")
  private String password = null;

  public LoginCredentials username(String username) {
    this.username = username;
    return this;
  }

  /**
   * User name
   * @return username
  */
  @ApiModelProperty(value = "User name")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public LoginCredentials password(String password) {
    this.password = password;
    return this;
  }

  /**
   * Password
   * @return password
  */
  @ApiModelProperty(value = "Password")
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LoginCredentials loginCredentials = (LoginCredentials) o;
    return Objects.equals(this.username, loginCredentials.username) &&
        Objects.equals(this.password, loginCredentials.password);
  }

  @Override
  public int hashCode() {
    // Hashes both fields, so the hash varies with the password even though toString does not show
    // it.
    return Objects.hash(username, password);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoginCredentials {\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
    // Prints the five asterisks whatever the field holds, even null, so the output does not tell
    // whether a password was set.
    sb.append("    password: ").append("*****").append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // In this class it is used only for the user name.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
