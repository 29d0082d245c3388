// Stand-in for the maker's job-model validation library (com.zaldetra.controlm.studio): the
// messages a validation produced.
package com.zaldetra.controlm.studio.infrastructure.interfaces;

import java.util.List;

public interface IValidationResult {
    /** True when no message has Error severity. */
    boolean isValid();

    List<IValidationMessage> getMessages();

    void addMessage(IValidationMessage message);

    void removeMessage(IValidationMessage message);
}
