package internal;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import http.Address;
import http.ConnectionPool;
import http.Headers;
import http.Response;
import http.Route;
import http.TlsConfiguration;

import connection.Connection;
import connection.RouteDatabase;
import connection.StreamAllocation;

/**
 * Gives the internal package access to operations of the http and connection classes. instance has
 * no initializer here, so it is null until something assigns it.
 */
public abstract class ConnectionBridge {
  public static ConnectionBridge instance;

  public abstract void addLenient(Headers.Builder builder, String line);

  public abstract void addLenient(Headers.Builder builder, String name, String value);

  public abstract void apply(TlsConfiguration tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

  public abstract int code(Response.Builder responseBuilder);

  public abstract boolean equalsNonHost(Address a, Address b);

  public abstract Connection get(ConnectionPool pool, Address address,
                            StreamAllocation streamAllocation, Route route);

  public abstract Socket getSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

  public abstract void put(ConnectionPool pool, Connection connection);

  public abstract RouteDatabase routeDatabase(ConnectionPool connectionPool);

  public abstract boolean connectionBecameIdle(ConnectionPool pool, Connection connection);
}
