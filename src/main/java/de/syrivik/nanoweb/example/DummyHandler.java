package de.syrivik.nanoweb.example;

import de.syrivik.nanoweb.core.IHandler;
import de.syrivik.nanoweb.core.IRequest;

import java.io.IOException;

/**
 * Answers every request with 404: the fallback where nothing is mounted.
 */
public class DummyHandler implements IHandler {
	public boolean handle(IRequest request) throws IOException {
		request.replyStatus(404, "Not Found");
		request.replyHeader("Content-Type", "text/plain; charset=utf-8");
		request.replyBody("not found\n");
		return true;
	}
}
