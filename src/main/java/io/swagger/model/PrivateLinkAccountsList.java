/*
 * Wraps a list of account id strings under the JSON key "accountIds", with fluent and plain
 * setters and a getter. equals, hashCode and toString all delegate to the list. Two objects are
 * therefore equal when both lists hold equal elements in the same order, or when both lists are
 * null.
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
 * Cloud accounts allowed to reach the tenant through a private link
 */
@Validated
@NotUndefined
public class PrivateLinkAccountsList   {
  @JsonProperty("accountIds")
  @Valid
  private List<String> accountIds = null;

  public PrivateLinkAccountsList accountIds(List<String> accountIds) {
    // Keeps the caller's list reference, so later edits to that list show up here.
    this.accountIds = accountIds;
    return this;
  }

  /**
   * Account ids
   * @return accountIds
  */
  @ApiModelProperty(value = "Account ids")
  @Valid
  public List<String> getAccountIds() {
    return accountIds;
  }

  public void setAccountIds(List<String> accountIds) {
    this.accountIds = accountIds;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PrivateLinkAccountsList privateLinkAccountsList = (PrivateLinkAccountsList) o;
    return Objects.equals(this.accountIds, privateLinkAccountsList.accountIds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(accountIds);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PrivateLinkAccountsList {\n");
    sb.append("    accountIds: ").append(toIndentedString(accountIds)).append("\n");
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
