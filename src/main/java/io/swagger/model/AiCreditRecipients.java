/*
 * Holds a list of e-mail address strings that Jackson reads and writes under the key "emails". A
 * fluent setter returns the same object for chaining, and equals, hashCode and toString are all
 * built from that one list.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * E-mail addresses that receive AI credit notices
 */
@Validated
@NotUndefined
public class AiCreditRecipients   {
  @JsonProperty("emails")
  @Valid
  private List<String> emails = null;

  public AiCreditRecipients emails(List<String> emails) {
    this.emails = emails;
    return this;
  }

  /**
   * E-mail addresses
   * @return emails
  */
  @ApiModelProperty(value = "E-mail addresses")
  @Valid
  public List<String> getEmails() {
    return emails;
  }

  public void setEmails(List<String> emails) {
    this.emails = emails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AiCreditRecipients aiCreditRecipients = (AiCreditRecipients) o;
    return Objects.equals(this.emails, aiCreditRecipients.emails);
  }

  @Override
  public int hashCode() {
    // With emails null this hashes an array holding one null element, giving 31.
    return Objects.hash(emails);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AiCreditRecipients {\n");
    sb.append("    emails: ").append(toIndentedString(emails)).append("\n");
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
