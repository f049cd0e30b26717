package org.callavik.HIPIE.repo.git.exceptions;

/**
 * An exception that notifies callers that a Git service is not running on the Server URL
 * provided, for example because the server port is wrong or the service is down.
 *
 */
public class GitServiceNotFoundOnServerException extends GitServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * GitlabServiceImpl.initialize() throws this when connecting is refused or the server answers
     * HTTP 500. serverUrl is the host URL, not the full repository URL.
     */
    public GitServiceNotFoundOnServerException(String serverUrl, Exception cause)
    {
        super("A Git Service could not be found on the Server url/port \"" + serverUrl + "\". " +
                "Either the service is down, is running on a different port " +
                "or has not been set up on the server.",
              cause);
    }
}
