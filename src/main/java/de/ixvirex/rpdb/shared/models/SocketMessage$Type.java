package de.ixvirex.rpdb.shared.models;

/**
 * The kinds of message the server sends over the web socket.
 */
public enum SocketMessage$Type
{
    update,
    execResponse,
    execResponseResponse,
    noDB,
    unknown
}
