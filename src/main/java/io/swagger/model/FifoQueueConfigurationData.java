/*
 * Carries the settings and counters of one queue: automatic-clean and new-day-reset flags, name
 * and description, job counts, depth, a retention period and a list of default name/value entries.
 * Each property has a fluent setter that returns this for chaining, a bean setter and a getter,
 * and Jackson maps each field to the snake_case name in its @JsonProperty. All fields start null,
 * so a property that was never set reads as null rather than zero or false. equals, hashCode and
 * toString cover all nine properties.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Configuration Data for FIFO queue
 */
@Validated
@NotUndefined
public class FifoQueueConfigurationData   {
  /**
   * A Boolean wrapper rather than boolean, so it has three states: true, false, or null when no
   * value was supplied.
   */
  @JsonProperty("allow_automatic_clean")
  private Boolean allowAutomaticClean = null;

  /**
   * Null until it is set or until addDefaultValuesMapItem creates it, so code that reads it must
   * handle null.
   */
  @JsonProperty("default_values_map")
  @Valid
  private List<FifoQueueNameValueMap> defaultValuesMap = null;

  @JsonProperty("description")
  private String description = null;

  @JsonProperty("newday_reset")
  private Boolean newdayReset = null;

  /**
   * Long wrappers let a missing count stay null instead of reading as 0.
   */
  @JsonProperty("num_active_jobs")
  private Long numActiveJobs = null;

  @JsonProperty("num_definition_jobs")
  private Long numDefinitionJobs = null;

  @JsonProperty("queue_depth")
  private Long queueDepth = null;

  @JsonProperty("queue_name")
  private String queueName = null;

  @JsonProperty("retention_values_period")
  private Long retentionValuesPeriod = null;

  /**
   * Returns this so several properties can be set in one expression, e.g. new
   * FifoQueueConfigurationData().queueName("q1").queueDepth(10L).
   */
  public FifoQueueConfigurationData allowAutomaticClean(Boolean allowAutomaticClean) {
    this.allowAutomaticClean = allowAutomaticClean;
    return this;
  }

  /**
   * Get allowAutomaticClean
   * @return allowAutomaticClean
  */
  @ApiModelProperty(value = "")

  public Boolean isAllowAutomaticClean() {
    // Returns the wrapper, so unboxing it into a boolean throws NullPointerException when the
    // value is unset.
    return allowAutomaticClean;
  }

  public void setAllowAutomaticClean(Boolean allowAutomaticClean) {
    this.allowAutomaticClean = allowAutomaticClean;
  }

  public FifoQueueConfigurationData defaultValuesMap(List<FifoQueueNameValueMap> defaultValuesMap) {
    this.defaultValuesMap = defaultValuesMap;
    return this;
  }

  /**
   * Creates the list on first use, since the field starts null; each call appends, so duplicates
   * are kept.
   */
  public FifoQueueConfigurationData addDefaultValuesMapItem(FifoQueueNameValueMap defaultValuesMapItem) {
    if (this.defaultValuesMap == null) {
      this.defaultValuesMap = new ArrayList<FifoQueueNameValueMap>();
    }
    this.defaultValuesMap.add(defaultValuesMapItem);
    return this;
  }

  /**
   * Get defaultValuesMap
   * @return defaultValuesMap
  */
  @ApiModelProperty(value = "")
  @Valid
  public List<FifoQueueNameValueMap> getDefaultValuesMap() {
    // Returns the stored list itself, so changes made through it alter this object.
    return defaultValuesMap;
  }

  public void setDefaultValuesMap(List<FifoQueueNameValueMap> defaultValuesMap) {
    // Replaces the whole list, even with null, after which addDefaultValuesMapItem starts a new
    // one.
    this.defaultValuesMap = defaultValuesMap;
  }

  public FifoQueueConfigurationData description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Queue description
   * @return description
  */
  @ApiModelProperty(value = "")

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public FifoQueueConfigurationData newdayReset(Boolean newdayReset) {
    this.newdayReset = newdayReset;
    return this;
  }

  /**
   * Get newdayReset
   * @return newdayReset
  */
  @ApiModelProperty(value = "")

  public Boolean isNewdayReset() {
    return newdayReset;
  }

  public void setNewdayReset(Boolean newdayReset) {
    this.newdayReset = newdayReset;
  }

  /**
   * No check is made on the value: any Long, or null, is stored as given.
   */
  public FifoQueueConfigurationData numActiveJobs(Long numActiveJobs) {
    this.numActiveJobs = numActiveJobs;
    return this;
  }

  /**
   * Get numActiveJobs
   * @return numActiveJobs
  */
  @ApiModelProperty(value = "")

  public Long getNumActiveJobs() {
    return numActiveJobs;
  }

  public void setNumActiveJobs(Long numActiveJobs) {
    this.numActiveJobs = numActiveJobs;
  }

  public FifoQueueConfigurationData numDefinitionJobs(Long numDefinitionJobs) {
    this.numDefinitionJobs = numDefinitionJobs;
    return this;
  }

  /**
   * Get numDefinitionJobs
   * @return numDefinitionJobs
  */
  @ApiModelProperty(value = "")

  public Long getNumDefinitionJobs() {
    return numDefinitionJobs;
  }

  public void setNumDefinitionJobs(Long numDefinitionJobs) {
    this.numDefinitionJobs = numDefinitionJobs;
  }

  public FifoQueueConfigurationData queueDepth(Long queueDepth) {
    this.queueDepth = queueDepth;
    return this;
  }

  /**
   * Get queueDepth
   * @return queueDepth
  */
  @ApiModelProperty(value = "")

  public Long getQueueDepth() {
    return queueDepth;
  }

  public void setQueueDepth(Long queueDepth) {
    this.queueDepth = queueDepth;
  }

  public FifoQueueConfigurationData queueName(String queueName) {
    this.queueName = queueName;
    return this;
  }

  /**
   * Get queueName
   * @return queueName
  */
  @ApiModelProperty(value = "")

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public FifoQueueConfigurationData retentionValuesPeriod(Long retentionValuesPeriod) {
    this.retentionValuesPeriod = retentionValuesPeriod;
    return this;
  }

  /**
   * Get retentionValuesPeriod
   * @return retentionValuesPeriod
  */
  @ApiModelProperty(value = "")

  public Long getRetentionValuesPeriod() {
    return retentionValuesPeriod;
  }

  public void setRetentionValuesPeriod(Long retentionValuesPeriod) {
    this.retentionValuesPeriod = retentionValuesPeriod;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means a subclass instance never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FifoQueueConfigurationData fifoQueueConfigurationData = (FifoQueueConfigurationData) o;
    // All nine properties must match, and two nulls count as equal, so two freshly built instances
    // are equal.
    return Objects.equals(this.allowAutomaticClean, fifoQueueConfigurationData.allowAutomaticClean) &&
        Objects.equals(this.defaultValuesMap, fifoQueueConfigurationData.defaultValuesMap) &&
        Objects.equals(this.description, fifoQueueConfigurationData.description) &&
        Objects.equals(this.newdayReset, fifoQueueConfigurationData.newdayReset) &&
        Objects.equals(this.numActiveJobs, fifoQueueConfigurationData.numActiveJobs) &&
        Objects.equals(this.numDefinitionJobs, fifoQueueConfigurationData.numDefinitionJobs) &&
        Objects.equals(this.queueDepth, fifoQueueConfigurationData.queueDepth) &&
        Objects.equals(this.queueName, fifoQueueConfigurationData.queueName) &&
        Objects.equals(this.retentionValuesPeriod, fifoQueueConfigurationData.retentionValuesPeriod);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal objects get equal hash codes, as
    // HashMap and HashSet require.
    return Objects.hash(allowAutomaticClean, defaultValuesMap, description, newdayReset, numActiveJobs, numDefinitionJobs, queueDepth, queueName, retentionValuesPeriod);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FifoQueueConfigurationData {\n");
    
    // Each property goes on its own line with a four-space prefix, and toIndentedString re-indents
    // nested values.
    sb.append("    allowAutomaticClean: ").append(toIndentedString(allowAutomaticClean)).append("\n");
    sb.append("    defaultValuesMap: ").append(toIndentedString(defaultValuesMap)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    newdayReset: ").append(toIndentedString(newdayReset)).append("\n");
    sb.append("    numActiveJobs: ").append(toIndentedString(numActiveJobs)).append("\n");
    sb.append("    numDefinitionJobs: ").append(toIndentedString(numDefinitionJobs)).append("\n");
    sb.append("    queueDepth: ").append(toIndentedString(queueDepth)).append("\n");
    sb.append("    queueName: ").append(toIndentedString(queueName)).append("\n");
    sb.append("    retentionValuesPeriod: ").append(toIndentedString(retentionValuesPeriod)).append("\n");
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
    // Example: "x\ny" becomes "x\n    y"; a null value prints as the word null.
    return o.toString().replace("\n", "\n    ");
  }
}
