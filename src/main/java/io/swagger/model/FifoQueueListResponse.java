/*
 * Wraps a list of queue configuration entries together with a message, a numeric status and a
 * total queue count to form a list-style response. The list starts null and is filled either
 * whole, through configurationData or setConfigurationData, or one entry at a time through
 * addConfigurationDataItem. @Valid on the list carries validation into each
 * FifoQueueConfigurationData, and equals, hashCode and toString read all four fields.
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
 * FIFO List queue response
 */
@Validated
@NotUndefined
public class FifoQueueListResponse   {
  /**
   * Null until it is set, so a response that was never filled carries null here, not an empty
   * list.
   */
  @JsonProperty("configuration_data")
  @Valid
  private List<FifoQueueConfigurationData> configurationData = null;

  @JsonProperty("message")
  private String message = null;

  @JsonProperty("status")
  private Long status = null;

  /**
   * Held apart from the list, so nothing here keeps it equal to configurationData.size().
   */
  @JsonProperty("total_num_of_queues")
  private Long totalNumOfQueues = null;

  public FifoQueueListResponse configurationData(List<FifoQueueConfigurationData> configurationData) {
    this.configurationData = configurationData;
    return this;
  }

  /**
   * Creates the list lazily on the first add; each call appends, so entries keep the order in
   * which they were added.
   */
  public FifoQueueListResponse addConfigurationDataItem(FifoQueueConfigurationData configurationDataItem) {
    if (this.configurationData == null) {
      this.configurationData = new ArrayList<FifoQueueConfigurationData>();
    }
    this.configurationData.add(configurationDataItem);
    return this;
  }

  /**
   * Get configurationData
   * @return configurationData
  */
  @ApiModelProperty(value = "")
  @Valid
  public List<FifoQueueConfigurationData> getConfigurationData() {
    // Returns the list itself, not a copy, and may be null.
    return configurationData;
  }

  public void setConfigurationData(List<FifoQueueConfigurationData> configurationData) {
    this.configurationData = configurationData;
  }

  public FifoQueueListResponse message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Get message
   * @return message
  */
  @ApiModelProperty(value = "")

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Any Long or null is stored as given; nothing limits the status value.
   */
  public FifoQueueListResponse status(Long status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @ApiModelProperty(value = "")

  public Long getStatus() {
    return status;
  }

  public void setStatus(Long status) {
    this.status = status;
  }

  public FifoQueueListResponse totalNumOfQueues(Long totalNumOfQueues) {
    this.totalNumOfQueues = totalNumOfQueues;
    return this;
  }

  /**
   * Get totalNumOfQueues
   * @return totalNumOfQueues
  */
  @ApiModelProperty(value = "")

  public Long getTotalNumOfQueues() {
    return totalNumOfQueues;
  }

  public void setTotalNumOfQueues(Long totalNumOfQueues) {
    this.totalNumOfQueues = totalNumOfQueues;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check means subclass instances never compare equal to instances of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FifoQueueListResponse fifoQueueListResponse = (FifoQueueListResponse) o;
    // The comparison is null-safe, and list equality compares FifoQueueConfigurationData elements
    // pairwise, in order, through their own equals.
    return Objects.equals(this.configurationData, fifoQueueListResponse.configurationData) &&
        Objects.equals(this.message, fifoQueueListResponse.message) &&
        Objects.equals(this.status, fifoQueueListResponse.status) &&
        Objects.equals(this.totalNumOfQueues, fifoQueueListResponse.totalNumOfQueues);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal responses hash alike.
    return Objects.hash(configurationData, message, status, totalNumOfQueues);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FifoQueueListResponse {\n");
    
    // The list's output includes each element's multi-line toString, and toIndentedString
    // re-indents it so the nested blocks stay aligned.
    sb.append("    configurationData: ").append(toIndentedString(configurationData)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    totalNumOfQueues: ").append(toIndentedString(totalNumOfQueues)).append("\n");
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
