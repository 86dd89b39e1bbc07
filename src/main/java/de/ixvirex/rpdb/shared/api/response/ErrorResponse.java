package de.ixvirex.rpdb.shared.api.response;

import java.util.List;
import java.util.stream.Collectors;

import app.sync.JsonConverter;

/**
 * Error payload of an API response. fromJson reads it from the "error" field of a wrapping object.
 */
public class ErrorResponse
{
    String message;
    /**
     * Zusätzliche Identifikation des Typs eines Fehlers
     */
    String id;
    String detailedErrorDescription;
    String path;
    /**
     * Boxed so that a missing code stays null instead of becoming 0.
     */
    Short code;
    String line;
    String file;
    List<String> backtrace;

    public ErrorResponse()
    {
    }

    public ErrorResponse(String message, String id, String path, Short code)
    {
        this.message = message;
        this.id = id;
        this.path = path;
        this.code = code;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Short getCode()
    {
        return code;
    }

    public void setCode(Short code)
    {
        this.code = code;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return this.path;
    }

    public String getDetailedErrorDescription()
    {
        return detailedErrorDescription;
    }

    /**
     * tl is put before every line, so the block can be indented inside other output. The path and
     * detail lines are left out when absent. The file and trace lines appear only when line is
     * set, with at most six trace entries.
     */
    public String toString(String tl)
    {
        return
                (tl + " Message -> " + message + "\n"
                        + tl + " ID    \t-> " + id + "\n"
                        + (path != null ? (tl + " Path  \t-> " + path + "\n") : "")
                        + tl + " Code  \t-> " + code + "\n"
                        + (detailedErrorDescription != null && !detailedErrorDescription.isBlank() ? (tl + " Detail -> " + detailedErrorDescription + "\n") : "")
                        + (line == null ? ""
                        : (tl + " File \t-> " + file + "#" + line + "\n"
                        + tl + " trace \t->\n" + tl + "    "
                        + backtrace.stream().limit(6).map(Object::toString).collect(Collectors.joining("\n" + tl + "    "))))
                );
    }

    @Override
    public String toString()
    {
        return this.toString("");
    }

    public static ErrorResponse fromJson(String json)
    {
        return new JsonConverter().fromJson(json, Container.class).error;
    }

    /**
     * Wrapper of the error object within a JSON response
     */
    public static class Container
    {
        /**
         * Holds the object found under "error" in the response JSON.
         */
        public ErrorResponse error;
    }
}
