package com.telteno.fspms.api.installation;

public class RiwsNotFoundException extends Exception
{

    private static final long serialVersionUID = -8046182707587969048L;

}
