/*
 * Carries five string settings that are read from or written as JSON under their field names. Each
 * has a fluent setter that returns this for chaining, plus a plain getter and setter. Every field
 * starts null, and callers may see any mix of null and non-null values. equals, hashCode and
 * toString cover all five fields in the same order, so two responses are equal only when each
 * field matches.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Pendo analytics configuration; all unset when analytics is off
 */
@Validated
@NotUndefined
public class AnalyticsConfigResponse   {
  /**
   * The JSON key matches the field name, and an absent key leaves the field null.
   */
  @JsonProperty("jwt")
  private String jwt = null;

  @JsonProperty("signingKeyName")
  private String signingKeyName = null;

  @JsonProperty("appId")
  private String appId = null;

  @JsonProperty("dataHost")
  private String dataHost = null;

  @JsonProperty("contentHost")
  private String contentHost = null;

  /**
   * Fluent form of setJwt, so a chain such as new AnalyticsConfigResponse().jwt(a).appId(b) sets
   * several fields in one expression.
   */
  public AnalyticsConfigResponse jwt(String jwt) {
    this.jwt = jwt;
    return this;
  }

  /**
   * Signed JWT identifying the visitor and account
   * @return jwt
  */
  @ApiModelProperty(value = "Signed JWT identifying the visitor and account")
  public String getJwt() {
    return jwt;
  }

  public void setJwt(String jwt) {
    this.jwt = jwt;
  }

  public AnalyticsConfigResponse signingKeyName(String signingKeyName) {
    this.signingKeyName = signingKeyName;
    return this;
  }

  /**
   * Id of the key that signed the JWT
   * @return signingKeyName
  */
  @ApiModelProperty(value = "Id of the key that signed the JWT")
  public String getSigningKeyName() {
    return signingKeyName;
  }

  public void setSigningKeyName(String signingKeyName) {
    this.signingKeyName = signingKeyName;
  }

  public AnalyticsConfigResponse appId(String appId) {
    this.appId = appId;
    return this;
  }

  /**
   * Pendo application id
   * @return appId
  */
  @ApiModelProperty(value = "Pendo application id")
  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public AnalyticsConfigResponse dataHost(String dataHost) {
    this.dataHost = dataHost;
    return this;
  }

  /**
   * Pendo data host
   * @return dataHost
  */
  @ApiModelProperty(value = "Pendo data host")
  public String getDataHost() {
    return dataHost;
  }

  public void setDataHost(String dataHost) {
    this.dataHost = dataHost;
  }

  public AnalyticsConfigResponse contentHost(String contentHost) {
    this.contentHost = contentHost;
    return this;
  }

  /**
   * Pendo content host
   * @return contentHost
  */
  @ApiModelProperty(value = "Pendo content host")
  public String getContentHost() {
    return contentHost;
  }

  public void setContentHost(String contentHost) {
    this.contentHost = contentHost;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass is never
    // equal to a plain AnalyticsConfigResponse, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnalyticsConfigResponse analyticsConfigResponse = (AnalyticsConfigResponse) o;
    return Objects.equals(this.jwt, analyticsConfigResponse.jwt) &&
        Objects.equals(this.signingKeyName, analyticsConfigResponse.signingKeyName) &&
        Objects.equals(this.appId, analyticsConfigResponse.appId) &&
        Objects.equals(this.dataHost, analyticsConfigResponse.dataHost) &&
        Objects.equals(this.contentHost, analyticsConfigResponse.contentHost);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal objects get equal hashes. The
    // argument order is part of the result, so swapping two arguments can change the value though
    // not the equality.
    return Objects.hash(jwt, signingKeyName, appId, dataHost, contentHost);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AnalyticsConfigResponse {\n");
    // Each field gets its own line, indented four spaces under the class header, and a null field
    // prints as the word null.
    sb.append("    jwt: ").append(toIndentedString(jwt)).append("\n");
    sb.append("    signingKeyName: ").append(toIndentedString(signingKeyName)).append("\n");
    sb.append("    appId: ").append(toIndentedString(appId)).append("\n");
    sb.append("    dataHost: ").append(toIndentedString(dataHost)).append("\n");
    sb.append("    contentHost: ").append(toIndentedString(contentHost)).append("\n");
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
    // Indents every line after the first of a multi-line value, so "a\nb" becomes "a\n    b" and
    // nested output lines up under its field label.
    return o.toString().replace("\n", "\n    ");
  }
}
