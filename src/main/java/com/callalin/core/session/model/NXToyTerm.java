package com.callalin.core.session.model;

/**
 * A term the user agreed to at login, held in NXToySession's terms list.
 */
public class NXToyTerm {
}
