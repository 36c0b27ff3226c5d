/*
 * Fetches patients with a GET and asks for the reply as Patient. The path and query maps come from
 * the caller and are passed through unchanged. The result is forwarded to the listener when one
 * was given.
 */
package com.talsadex.therapist.webservice;

import com.talsadex.retrofitimplementation.AppError;
import com.talsadex.retrofitimplementation.WebServiceListener;
import com.talsadex.therapist.model.Patient;
import com.talsadex.therapist.utility.ThumbnailUrlGenerator;
import com.talsadex.therapist.webservice.common.HeaderBuilder;
import com.talsadex.therapist.webservice.common.WebService;

import java.util.HashMap;

public class QueryPatientsWebService extends WebService {

  /**
   * Unlike the URL constants in sibling services, this field is package-private and not final, so
   * code in the same package can replace it before execute.
   */
  String URL = "/clinics//patients";
  private HashMap<String, String>pathParams;
  private HashMap<String, String>queryParams;
  public QueryPatientsWebService(HashMap<String, String> pathParams, HashMap<String, String> queryParams,  WebServiceListener listener)
  {
      super(listener);
      this.pathParams = pathParams;
      this.queryParams=queryParams;
  }

    @Override
    public void execute()
    {
        // A GET sends no request body. The reply type is Patient.class, and the template passes
        // through generateWebServiceUrl first.
        wsImplementation.executeGet(ThumbnailUrlGenerator.generateWebServiceUrl(URL),
                HeaderBuilder.buildAuthorizationHeader(),
                pathParams, queryParams, Patient.class,
                new WebServiceListener()
                {
                    @Override
                    public void onComplete(Object webServiceResponse, AppError appError)
                    {
                        // Without a listener, the reply is dropped.
                        if(callbackListener != null)
                        {
                            callbackListener.onComplete(webServiceResponse, appError);
                        }
                    }
                });

    }
}
