package com.dorvora.android.acmobileandroidzebra.model;

import java.io.Serializable;

import v8.a_2;
import v8.c_2;

/**
 * id is a boxed Integer and may be null, so unboxing it can throw.
 */
public class Tag implements Serializable
{

    @a_2
    @c_2("name")
    private String name;
    @a_2
    @c_2("id")
    private Integer id;

}
