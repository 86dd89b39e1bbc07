package de.ixvirex.rpdb.shared.api.response;

/**
 * Wrapper of the error object within a JSON response
 */
public class ErrorResponse$Container
{
    /**
     * Holds the object found under "error" in the response JSON.
     */
    public ErrorResponse error;
}
