/*
 * Serves one request by echoing its parameters. Any format other than JSON or HTML is rejected
 * first. A JSON request gets the parameters back as a JSON object, and any other request is
 * forwarded to the echo JSP view, titled with the text the handler was built with.
 */
package com.example;

import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Answers the request's parameters, uploaded files among them, as JSON, or as an HTML page.
 */
public class EchoHandler implements RHandler {

    private final String title;

    public EchoHandler(String title) {
        this.title = title;
    }

    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        rreq.throwInvalidFormatHE(RFormat.JSON, RFormat.HTML);
        if (rreq.isFormatIn(RFormat.JSON)) {
            rreq.jsonObjectResponse(rreq.paramsToJson());
        } else {
            rreq.forward(RView.newInstanceWithDefaultJsonUrl(RView.appFilePath("/echo.jsp"), title));
        }
    }
}
