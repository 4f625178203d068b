package com.weltador.googlebilling.util;

// A billing response code (0 is success; IabHelper's own codes are negative) and a message
public class IabResult
{
	int m_Response;
	String m_Message;

	public IabResult(int response, String message)
	{
		m_Response = response;
		m_Message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() { return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + m_Message; }
}
