package app.data.model;

/**
 * Client type of a person (member, non-member, ...); its id goes to the server as
 * idTipoCliente / tipoDeCliente.
 */
public class ClientType {

    private final int id;
    private final String name;

    public ClientType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
